package com.lanvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.lanvoza.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import backendstub.Backend;

/** The profile (FicheProfilActivity_ from the home avatar) and the account screens it opens, J12-J19. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /** Home's avatar, as the signed-in user taps it: the own profile. */
    private static FicheProfilActivity_ ownProfile() throws Exception {
        HomeActivity_ home = Host.home().get();
        home.findViewById(R.id.linearLayoutAccount).performClick();
        FicheProfilActivity_ profile = Host.follow(home, FicheProfilActivity_.class).get();
        Host.until(() -> profile.findViewById(R.id.tabLayout).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** A row of the profile's account tab, then the screen it opens. */
    private static <T extends Activity> T account(String row, Class<T> screen) throws Exception {
        FicheProfilActivity_ profile = ownProfile();
        Host.until(() -> ((RecyclerView) profile.findViewById(R.id.recyclerViewAccountMenu)).getAdapter() != null);
        Host.clickRow(profile.findViewById(R.id.recyclerViewAccountMenu), row);
        return Host.follow(profile, screen).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editBioSavesItAndTheProfileShowsIt() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        EditProfilActivity_ edit = account(RuntimeEnvironment.getApplication().getString(R.string.editProfile), EditProfilActivity_.class);
        ((EditText) edit.findViewById(R.id.editTextBio)).setText("Dry skin, fragrance free.");
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.until(edit::isFinishing);
        assertEquals("Dry skin, fragrance free.", backend.state.findUser("alice").get("profil").get("bio").asText());
        FicheProfilActivity_ profile = ownProfile();
        Host.until(() -> text(profile, R.id.textViewBio).equals("Dry skin, fragrance free."));
    }

    @Test
    public void bioOverTheCounterIsRefusedAndBackWithChangesAsksFirst() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        EditProfilActivity_ edit = account(RuntimeEnvironment.getApplication().getString(R.string.editProfile), EditProfilActivity_.class);
        TextInputLayout wrapper = edit.findViewById(R.id.bioWrapper);
        ((EditText) edit.findViewById(R.id.editTextBio)).setText(new String(new char[wrapper.getCounterMaxLength() + 1]).replace('\0', 'a'));
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.until(() -> true);
        assertNotNull(wrapper.getError());
        assertFalse(backend.requests().contains("PUT service.example/api/account/profil/edit"));
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.unsavedChangesMessage), Host.dialogMessage());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void avatarIsCroppedResizedUploadedThenDeleted() throws Exception {
        Backend backend = Host.backend();
        Host.signIn("alice");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EditProfilActivity_ edit = account(RuntimeEnvironment.getApplication().getString(R.string.editProfile), EditProfilActivity_.class);
        edit.findViewById(R.id.cAvatar).performClick();
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.png");
        Bitmap square = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent result = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(picture),
                Uri.fromFile(picture), null, new float[8], new Rect(0, 0, 400, 400), 0, new Rect(0, 0, 400, 400), 1));
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, result);
        Host.until(() -> edit.findViewById(R.id.iAvatar).getVisibility() == View.VISIBLE);
        byte[] uploaded = backend.state.avatars.values().iterator().next();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(uploaded));
        assertEquals(150, image.getWidth());
        assertTrue(backend.state.findUser("alice").get("avatar").get("avatar").asText().endsWith(".png"));
        assertEquals(edit.getString(R.string.avatarChanged), ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.deleteAvatar).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> edit.findViewById(R.id.tAvatar).getVisibility() == View.VISIBLE);
        assertTrue(backend.state.findUser("alice").get("avatar").get("avatar").isNull());
        assertEquals("A", text(edit, R.id.tAvatar));
    }
}
