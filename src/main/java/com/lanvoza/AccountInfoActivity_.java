/*
 * Binds AccountInfoActivity to its layout. onCreate makes this instance's notifier current,
 * registers this class as a view-change listener, runs the parent's onCreate, then sets the
 * layout. Each setContentView override notifies listeners, so onViewChanged fills every view field
 * and attaches the click handlers. Because the layout is set only after super.onCreate returns,
 * the parent's onCreate must not touch views, while its onStart, which runs later, can. A
 * map-backed bean store and IntentBuilder_, which launches the screen from a Context or a
 * Fragment, complete the class.
 */
package com.lanvoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AccountInfoActivity_
    extends AccountInfoActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes listeners registered during init_ and the parent onCreate attach to this
        // instance's notifier, and the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, so view binding happens only once the parent's setup has
        // returned.
        setContentView(R.layout.activity_account_info);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content-view variant notifies listeners, so views are rebound whichever variant is
        // called.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AccountInfoActivity_.IntentBuilder_ intent(Context context) {
        return new AccountInfoActivity_.IntentBuilder_(context);
    }

    public static AccountInfoActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AccountInfoActivity_.IntentBuilder_(fragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never put; the cast relies on putBean having stored a
        // value of the key's type.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null for an id absent from the layout; the listeners below are attached
        // only to views that were found.
        emailWrapper = hasViews.internalFindViewById(R.id.emailWrapper);
        editTextEmail = hasViews.internalFindViewById(R.id.editTextEmail);
        newPasswordWrapper = hasViews.internalFindViewById(R.id.newPasswordWrapper);
        editTextNewPassword = hasViews.internalFindViewById(R.id.editTextNewPassword);
        buttonSave = hasViews.internalFindViewById(R.id.buttonSave);
        infoPassword = hasViews.internalFindViewById(R.id.textViewInfoPassword);
        accountProvider = hasViews.internalFindViewById(R.id.textViewAccountProvider);
        passwordTitle = hasViews.internalFindViewById(R.id.textViewPasswordTitle);
        associateLinearLayout = hasViews.internalFindViewById(R.id.associateLinearLayout);
        associated = hasViews.internalFindViewById(R.id.textViewAssociated);
        associate = hasViews.internalFindViewById(R.id.textViewAssociate);
        bottomSheetLogin = hasViews.internalFindViewById(R.id.bottomSheetLogin);
        usernameWrapper = hasViews.internalFindViewById(R.id.usernameWrapper);
        usernameOrEmailWrapper = hasViews.internalFindViewById(R.id.usernameOrEmailWrapper);
        passwordWrapper = hasViews.internalFindViewById(R.id.passwordWrapper);
        buttonAssociateSignup = hasViews.internalFindViewById(R.id.buttonAssociateSignup);
        textViewTitle = hasViews.internalFindViewById(R.id.textViewTitle);
        editTextUsernameOrEmail = hasViews.internalFindViewById(R.id.editTextUsernameOrEmail);
        editTextPassword = hasViews.internalFindViewById(R.id.editTextPassword);
        editTextUsername = hasViews.internalFindViewById(R.id.editTextUsername);
        linearLayoutloading = hasViews.internalFindViewById(R.id.linearLayoutloading);
        huaweiAccountProvider = hasViews.internalFindViewById(R.id.textViewHuaweiAccount);
        associateHuaweiLinearLayout = hasViews.internalFindViewById(R.id.associateHuaweiLinearLayout);
        textViewHuaweiAssociated = hasViews.internalFindViewById(R.id.textViewHuaweiAssociated);
        textViewHuaweiAssociate = hasViews.internalFindViewById(R.id.textViewHuaweiAssociate);
        {
            // The cancel text has no field; it is looked up here only to attach cancelBottomSheet.
            View view = hasViews.internalFindViewById(R.id.textViewCancel);
            if (buttonSave!= null) {
                buttonSave.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AccountInfoActivity_.this.validBtClick();
                    }

                }
                );
            }
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AccountInfoActivity_.this.cancelBottomSheet();
                    }

                }
                );
            }
            if (buttonAssociateSignup!= null) {
                buttonAssociateSignup.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AccountInfoActivity_.this.clickAssociateSignup();
                    }

                }
                );
            }
            if (associate!= null) {
                associate.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AccountInfoActivity_.this.associate();
                    }

                }
                );
            }
            if (textViewHuaweiAssociate!= null) {
                textViewHuaweiAssociate.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        AccountInfoActivity_.this.associateHuawei();
                    }

                }
                );
            }
        }
        // Aliases the Google link labels, so code that uses textViewAssociated and
        // textViewAssociate, such as the RC_LINK callback, updates the same views as associated
        // and associate.
        textViewAssociated = associated;
        textViewAssociate = associate;
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AccountInfoActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AccountInfoActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // A fragment builder takes the fragment's host activity as context and keeps the
            // fragment, so a result goes back to that fragment.
            super(fragment.getActivity(), AccountInfoActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts from the fragment when one was given, else from an Activity context with the
            // stored options; a plain Context cannot receive results, so there the request code is
            // dropped and the screen is simply started.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
