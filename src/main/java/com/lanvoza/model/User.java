/*
 * Holds a user's account data as bound by Jackson from JSON. Unknown JSON properties are ignored,
 * and null fields are left out when it is written. Many getters for lists, strings and counters
 * turn a missing value into an empty list, an empty string or zero, so callers can skip null
 * checks. Permission and role checks look first at the user's own lists and then at each entity in
 * entites, and the premium checks are built on them. Two methods read app state through
 * App.getContext(): getEntiteSelect reads the selected entity id from UserUtils, and
 * getUploadPhotoCount scans the "photos_viewer" shared preferences.
 */
package com.lanvoza.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvoza.App;
import com.lanvoza.tools.CollectionViewer;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.UserUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User implements Serializable {
    /**
     * Starts as an empty list, but setEntites or a JSON null can replace it with null, which is
     * why every entity method below checks for null first.
     */
    @JsonProperty("entites")
    private ArrayList<Entite> entites = new ArrayList<>();
    @JsonProperty("userId")
    private String id;
    @JsonProperty("username")
    private String username;
    @JsonProperty("email")
    private String email;
    @JsonProperty("session_id")
    private String sessionId;
    @JsonProperty("session_key")
    private String sessionKey;
    @JsonProperty("session_expire_at")
    private Integer sessionExpireAt;
    @JsonProperty("badges")
    private ArrayList<Badge> badges;
    /**
     * Has no annotation, but Jackson can still bind it under the name notificationCount through
     * its public getter and setter.
     */
    private Integer notificationCount;
    private Integer photosPendingCount;
    @JsonProperty("settings")
    private ArrayList<Parameter> parameters;
    @JsonProperty("avatar")
    private Avatar avatar;
    @JsonProperty("hasPassword")
    private boolean hasPassword;
    @JsonProperty("google_id")
    private String google_id;
    @JsonProperty("huawei_id")
    private String huawei_id;
    @JsonProperty("permissions")
    private ArrayList<Permission> permissions;
    @JsonProperty("roles")
    private ArrayList<Role> roles;
    @JsonProperty("cgu")
    private String cgu;
    @JsonProperty("cgu_routine")
    private String cgu_routine;
    /**
     * A value of 0 stays unless the JSON or setBanned_until supplies another.
     */
    @JsonProperty("banned_until")
    private long banned_until = 0L;
    @JsonProperty("plans")
    private ArrayList<Plan> plans = new ArrayList<>();
    @JsonProperty("profil")
    private Profil profil;
    @JsonProperty("stats")
    private Map<String, StatCount> stats;
    @JsonProperty("revenuecat_app_user_id")
    private String revenueCatAppUserId;
    @JsonProperty("sondages")
    private ArrayList<Sondage> sondages;
    @JsonProperty("is_followed")
    private boolean isFollowed;
    @JsonProperty("is_blocked")
    private boolean isBlocked;
    @JsonProperty("secure_data")
    private String secureData;
    /**
     * Maps a key to a list of integer codes; getRestrictionsState flattens it, together with
     * restrictionsActives, into one string.
     */
    private Map<String,ArrayList<Integer>> restrictions;
    private boolean restrictionsActives = false;

    @JsonProperty("created_at")
    private long created_at;

    /**
     * No-argument constructor that Jackson needs to create the object before filling fields from
     * JSON.
     */
    public User() {
    }

    /**
     * Sets only the identity and session fields; entites and plans stay empty lists, banned_until
     * stays 0, and the rest stay null or false.
     */
    public User(String username, String email, String id, String sessionId, String sessionKey, Integer sessionExpireAt) {
        this.username = username;
        this.email = email;
        this.id = id;
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        this.sessionExpireAt = sessionExpireAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        if (email == null) return "";
        return email;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Clamps a null or negative stored count to 0, so a stored -3 is reported as 0.
     */
    public Integer getNotificationCount() {
        if (notificationCount == null || notificationCount < 0) return 0;
        return notificationCount;
    }

    public Integer getPhotosPendingCount() {
        if (photosPendingCount == null || photosPendingCount < 0) return 0;
        return photosPendingCount;
    }

    public ArrayList<Badge> getBadges() {
        if (badges == null) return new ArrayList<>();
        return badges;
    }

    /**
     * Merges the defaults into the stored list and keeps the result. A null list is replaced by
     * the full default set. Otherwise each default that parameters.contains (using Parameter's
     * equals) does not find is appended, so stored values come first and later calls add nothing
     * new. The field itself is returned, so a caller that edits the list changes this user.
     */
    public ArrayList<Parameter> getParameters() {
        if (parameters == null) {
            parameters = initParameter();
        } else {
            ArrayList<Parameter> temp = initParameter();

            for (Parameter par : temp) {
                if (!parameters.contains(par)) parameters.add(par);
            }
        }
        return parameters;
    }

    /**
     * When the field is null, a new empty list is returned and not stored, so adding to it is
     * lost; use addPermission instead.
     */
    public ArrayList<Permission> getPermissions() {
        if (permissions == null) return new ArrayList<>();
        return permissions;
    }

    /**
     * Creates the list on first use so the permission is kept even when none came from JSON.
     */
    public void addPermission(Permission permission) {
        if (permissions == null) permissions = new ArrayList<>();
        permissions.add(permission);
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    public String getGoogle_id() {
        return google_id;
    }

    public String getHuawei_id() {
        return huawei_id;
    }

    public String getCgu() {
        return cgu;
    }

    public void setCgu(String cgu) {
        this.cgu = cgu;
    }

    public String getCgu_routine() {
        return cgu_routine;
    }

    public void setCgu_routine(String cgu_routine) {
        this.cgu_routine = cgu_routine;
    }

    public long getBanned_until() {
        return banned_until;
    }

    public void setBanned_until(long banned_until) {
        this.banned_until = banned_until;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setParameters(ArrayList<Parameter> parameters) {
        this.parameters = parameters;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Builds a new list of ten defaults on each call, each with a name, a kind ("switch" or
     * "select") and a default value as text.
     */
    private ArrayList<Parameter> initParameter() {
        ArrayList<Parameter> parameters = new ArrayList<>();

        parameters.add(new Parameter("synthesis_families", "switch", "0"));
        parameters.add(new Parameter("scan_goto_product_description", "switch", "1"));
        parameters.add(new Parameter("auto_translate_comments", "switch", "0"));
        parameters.add(new Parameter("show_contribution_alert", "switch", "1"));
        parameters.add(new Parameter("hide_premium_badge", "switch", "0"));
        parameters.add(new Parameter("allow_mobile_data_upload", "switch", "1"));
        parameters.add(new Parameter("allow_push_notification", "switch", "1"));
        parameters.add(new Parameter("disable_history", "switch", "0"));
        parameters.add(new Parameter("notification_comments", "switch", "1"));
        parameters.add(new Parameter("notification_retention_periods", "select", "12_months"));
        return parameters;
    }

    public void setNotificationCount(Integer notificationCount) {
        this.notificationCount = notificationCount;
    }

    public void setPhotosPendingCount(int photosPendingCount) {
        this.photosPendingCount = photosPendingCount;
    }

    public void setPermissions(ArrayList<Permission> permissions) {
        this.permissions = permissions;
    }

    public void setRoles(ArrayList<Role> roles) {
        this.roles = roles;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    /**
     * Creates and stores an empty Profil on first access, so this never returns null and later
     * calls return the same instance.
     */
    public Profil getProfile() {
        if (profil == null) {
            profil = new Profil();
        }
        return profil;
    }

    public void setProfile(Profil profil) {
        this.profil = profil;
    }

    public Map<String, StatCount> getStats() {
        return stats;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public void setStats(Map<String, StatCount> stats) {
        this.stats = stats;
    }

    public Map<String, ArrayList<Integer>> getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(Map<String, ArrayList<Integer>> restrictions) {
        this.restrictions = restrictions;
    }

    public boolean isRestrictionsActives() {
        return restrictionsActives;
    }

    public void setRestrictionsActives(boolean restrictionsActives) {
        this.restrictionsActives = restrictionsActives;
    }

    /**
     * Writes restrictionsActives, then every integer of every map value in the map's iteration
     * order, with no separators. For example, true with one entry [2, 15] gives "true215"; [21, 5]
     * gives the same string.
     */
    public String getRestrictionsState() {
        StringBuilder state = new StringBuilder();
        state.append(restrictionsActives);
        if (restrictions != null && restrictions.size() > 0) {
            for (Map.Entry<String, ArrayList<Integer>> gestionEntry : restrictions.entrySet()) {
                for (Integer ecran : gestionEntry.getValue()) {
                    state.append(ecran);
                }
            }
        }
        return state.toString();
    }

    public void setEntites(ArrayList<Entite> entites) {
        this.entites = entites;
    }

    /**
     * Returns the entity whose id equals the one UserUtils stores for the app context. It returns
     * null when entites is null or empty or nothing matches. Each entity must have a non-null id,
     * since equals is called on it.
     */
    public Entite getEntiteSelect() {
        if (entites == null || entites.size() == 0) return null;

        String id_entite = UserUtils.getInstance(App.getContext()).getIdEntite();
        for (Entite e : entites) {
            if (e.getId().equals(id_entite)) return e;
        }
        return null;
    }

    public ArrayList<Entite> getEntites() {
        if (entites == null) return new ArrayList<>();
        return entites;
    }

    /**
     * True as soon as any entity's type is exactly "marque"; a null or empty list gives false.
     */
    public boolean asEntiteMarque() {
        if (entites == null) return false;
        for (Entite e : entites) {
            if (e.getType().equals("marque")) return true;
        }
        return false;
    }

    /**
     * Returns an empty list unless some entity is a "marque". If one is, it collects reply-as
     * values from every entity, not only "marque" ones, keeping the order they are first seen and
     * skipping repeats through contains.
     */
    public ArrayList<String> getAllReplyAs() {
        if (!asEntiteMarque()) return new ArrayList<>();

        ArrayList<String> replyAs = new ArrayList<>();
        for (Entite e : entites) {
            if (e.getBrandReplyAs().size() > 0) {
                for (BrandReplyAs brandReplyAs : e.getBrandReplyAs()) {
                    if (!replyAs.contains(brandReplyAs.getReplyAs())) {
                        replyAs.add(brandReplyAs.getReplyAs());
                    }
                }
            }
        }
        return replyAs;
    }

    /**
     * Matches slugs exactly with equals. The user's own permissions are tried first, then each
     * entity's, and the first hit returns true.
     */
    public boolean hasPermission(String permission) {
        if (permissions != null) {
            for (Permission p : permissions) {
                if (p.getSlug().equals(permission)) return true;
            }
        }

        if (entites != null) {
            for (Entite e : entites) {
                if (e.hasPermission(permission)) return true;
            }
        }

        return false;
    }

    /**
     * Same search order as hasPermission, applied to role slugs.
     */
    public boolean hasRole(String role) {
        if (roles != null) {
            for (Role r : roles) {
                if (r.getSlug().equals(role)) return true;
            }
        }

        if (entites != null) {
            for (Entite e : entites) {
                if (e.hasRole(role)) return true;
            }
        }

        return false;
    }

    public String getSecureData() {
        return secureData;
    }

    public void setSecureData(String secureData) {
        this.secureData = secureData;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public void setGoogle_id(String google_id) {
        this.google_id = google_id;
    }

    public void setHuawei_id(String huawei_id) {
        this.huawei_id = huawei_id;
    }

    /**
     * Returns the first plan, in list order, whose isPremium is true, or null if plans is null,
     * empty or has no premium plan.
     */
    public Plan getPremiumPlan() {
        if (plans == null) return null;
        if (plans.size() > 0) {
            for (Plan plan : plans) {
                if (plan.isPremium()) return plan;
            }
        }
        return null;
    }

    /**
     * True if at least one entity's type is anything other than "premium"; a null or empty list
     * gives false.
     */
    public boolean hasNonPremiumEntite() {
        if (entites == null) return false;
        if (entites.size() > 0) {
            for (Entite e : entites) {
                if (!e.getType().equals("premium")) return true;
            }
        }

        return false;
    }

    /**
     * Same test as hasNonPremiumEntite, but returns the first matching entity, or null.
     */
    public Entite getFirstNonPremiumEntite() {
        if (entites == null || entites.size() == 0) return null;

        for (Entite e : entites) {
            if (!e.getType().equals("premium")) return e;
        }

        return null;
    }

    public void setPlans(ArrayList<Plan> plans) {
        this.plans = plans;
    }

    public void setSondage(ArrayList<Sondage> sondages) {
        this.sondages = sondages;
    }

    public ArrayList<Sondage> getSondages() {
        if (sondages == null) return new ArrayList<>();
        return sondages;
    }

    /**
     * Linear search by id; returns null when sondages is null or no survey matches.
     */
    public Sondage getSondage(String id) {
        if (sondages == null) return null;

        for (Sondage s : sondages) {
            if (s.getId().equals(id)) return s;
        }

        return null;
    }

    public String getRevenueCatAppUserId() {
        return revenueCatAppUserId;
    }

    public void setRevenueCatAppUserId(String revenueCatAppUserId) {
        this.revenueCatAppUserId = revenueCatAppUserId;
    }

    /*
     * Compter le nombre de photos (par produit en lot) en attente
     * 1 CollectionViewer c'est 1 produit
     */
    public int getUploadPhotoCount() {
        // Each stored value is JSON text for a CollectionViewer, and one is counted when its user
        // id equals this user's id. With three entries of which two carry this id, the result is
        // 2. If this user's id is null, equals never matches and the count is 0.
        Context context = App.getContext();
        SharedPreferences pref = context.getSharedPreferences("photos_viewer", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = pref.getAll();

        int count = 0;

        if (allEntries.size() > 0) {
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                ObjectMapper mapper = new ObjectMapper();
                CollectionViewer collectionViewer;
                // An entry that fails to parse is skipped; the other entries are still counted.
                try {
                    collectionViewer = mapper.readValue(entry.getValue().toString(), new TypeReference<CollectionViewer>() {
                    });
                } catch (IOException e) {
                    continue;
                }

                // Entries with a null user id are skipped, not counted.
                if (collectionViewer.getUserId() != null && collectionViewer.getUserId().equals(id)) {
                    count++;
                }
            }

        }

        return count;

    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    /**
     * Relies only on the "premium.active" permission, either the user's own or an entity's; plans
     * are not consulted.
     */
    public boolean isPremium() {
        return hasPermission("premium.active");
    }

    /**
     * True for premium users, or when the given build key is in Constants.BETA and the user has
     * the "beta-testeur" role.
     */
    public boolean isPremiumOrActiveBetaTest(String bild){
        return isPremium() || (Constants.BETA.containsKey(bild) && hasRole("beta-testeur"));
    }
}
