/*
 * Keeps one shared set of Couchbase Lite databases and replicators, keyed by bucket name, and acts
 * only while the user is logged in with the premium.active permission. The product and photo
 * buckets get one-shot pull replicators. Each is built from a session and URL fetched through
 * APIOfflineMode, then started under a change listener that times the run, compacts after pulled
 * documents, records the last full replication and notifies the listener. The history bucket
 * instead uses an IBReplicator that pushes local documents to the server. startReplicatorsIfNeeded
 * and stopReplicatorsIfNeeded use the settings, Wi-Fi, offline mode and free disk space to decide
 * what runs. The maps are plain HashMaps, touched from the caller thread, a worker thread and
 * listener callbacks.
 */
package com.lanvoza.model;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.AbstractReplicatorConfiguration;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.MaintenanceType;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorActivityLevel;
import com.couchbase.lite.ReplicatorConfiguration;
import com.couchbase.lite.SessionAuthenticator;
import com.couchbase.lite.URLEndpoint;
import com.lanvoza.api.APIOfflineMode;
import com.lanvoza.delegate.ApiDelegate;
import com.lanvoza.tools.Constants;
import com.lanvoza.tools.Tools;
import com.lanvoza.tools.UserUtils;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

public class IBCouchbaseManager {
    /**
     * Pull replicators by bucket name. An entry exists only once its replicator has been fully
     * built, so start and stop act only on buckets that reached that point.
     */
    HashMap<String, ReplicatorHolder> replicators = new HashMap<>();
    /**
     * History push replicators by bucket name, filled by setIBReplicator and read by the start and
     * stop methods for them.
     */
    HashMap<String, IBReplicatorHolder> ibreplicators = new HashMap<>();
    /**
     * Opened databases by name. Compaction, size, count and IBReplicator all read from this map,
     * so a bucket missing here reads as empty or is skipped.
     */
    HashMap<String, Database> databases = new HashMap<>();
    private IBCouchbaseManagerListener mListener;

    private static IBCouchbaseManager ibCouchbaseManager;

    /* Contexts */
    private final Context mContext;
    private final UserUtils userUtils;

    /**
     * Builds the shared instance on the first call and returns that same instance afterwards,
     * whatever context is passed later. Because the constructor opens the databases, a first call
     * made while logged out leaves this map empty until createOrOpenDatabases runs again.
     */
    public static IBCouchbaseManager getInstance(Context context)
    {
        if (IBCouchbaseManager.ibCouchbaseManager == null)
            IBCouchbaseManager.ibCouchbaseManager = new IBCouchbaseManager(context);

        return IBCouchbaseManager.ibCouchbaseManager;
    }

    public IBCouchbaseManager(Context context) {
        this.mContext = context;
        this.userUtils = UserUtils.getInstance(mContext);
        // Opening here lets IBReplicator, which fetches this instance, find the history database
        // when the user was premium at creation time.
        createOrOpenDatabases();
    }

    /***
     * Créer listener
     * @param ibCouchbaseManagerListener
     */
    public void setListener(IBCouchbaseManagerListener ibCouchbaseManagerListener) {
        this.mListener = ibCouchbaseManagerListener;
    }

    /***
     * Créer les bases de données si elles n'existent pas
     */
    public void createOrOpenDatabases() {
        // Without login and premium.active nothing opens. The method can be called again later,
        // and entries already present are kept.
        if (!userUtils.isConnect() || !userUtils.getUser().hasPermission("premium.active")) {
            Log.e("[Couchbase]", "Create database - No login");
            return;
        }

        final String[] arrayDatabases = new String[] {
            "ib_cosmetique",
            "ib_photos",
            "ib_history"
        };

        for (String b : arrayDatabases) {
            try {
                // The containsKey guard makes repeated calls open only the buckets that are still
                // missing.
                if (!databases.containsKey(b)) {
                    databases.put(b, new Database(b));
                    Log.i("[Couchbase]", "Create database " + b);
                }
            } catch (Exception e) {
                // A failure on one name is logged and the loop goes on, so the other databases
                // still open.
                Log.e("[Couchbase]", "CreateOrOpenDatabase failed " + e.getMessage());
            }
        }
    }

    /***
     * Ajouter un nouveau réplicateur, envoie une demande à l'API pour connaitre l'adresse du gateway avec la session
     * Puis lance le réplicateur
     * @param bucketName Nom du bucket
     */
    public void setReplicator(String bucketName) {
        APIOfflineMode api = new APIOfflineMode();

        // The replicator is built in the callback, so it does not exist until the API answers. Two
        // calls made before then both reach apiResult, and the containsKey check keeps only the
        // first.
        api.getSession(bucketName, new ApiDelegate<HashMap<String, String>>() {
            @Override
            public void apiResult(HashMap<String, String> s) {
                if (replicators.containsKey(bucketName)) {
                    return;
                }
                ReplicatorHolder replicatorHolder = new ReplicatorHolder();
                // The url is joined directly to the bucket name, so it must end with a separator.
                // For example, a url ending in a slash plus ib_photos gives that url followed by
                // ib_photos.
                replicatorHolder.setSessionId(s.get("session_id"));
                replicatorHolder.setUrl(s.get("url"));

                try {
                    // authenticator
                    final SessionAuthenticator authenticator = new SessionAuthenticator(replicatorHolder.getSessionId());

                    // database.
                    replicatorHolder.setReplicatorDb(new Database(bucketName));

                    // Create replicator target
                    final URI uri = new URI(replicatorHolder.getUrl() + bucketName);
                    URLEndpoint endpoint = new URLEndpoint(uri);

                    // PULL with continuous false makes a one-shot download that reaches STOPPED
                    // when caught up, authenticated by the session id from the API.
                    ReplicatorConfiguration config = new ReplicatorConfiguration(replicatorHolder.getReplicatorDb(), endpoint);
                    config.setReplicatorType(AbstractReplicatorConfiguration.ReplicatorType.PULL);
                    config.setContinuous(false);
                    config.setAuthenticator(authenticator);

                    // set items with this config
                    replicatorHolder.setReplicator(new Replicator(config));

                    // sauvegarde du replicator
                    replicators.put(bucketName, replicatorHolder);

                    // on lance le replicator
                    startReplicator(bucketName);
                } catch (Exception e) {
                    // On any failure, such as a bad URI or a database that won't open, nothing is
                    // stored. The next startReplicatorsIfNeeded therefore calls setReplicator
                    // again.
                    Log.e("[Couchbase]", bucketName + " setReplicator failed " + e.getMessage());
                }
            }

            @Override
            public void apiError(int statusCode, String error) {
                Log.e("[Couchbase]", bucketName + " Set replicator API Error " + error);
            }
        });
    }

    /***
     * Ajouter un réplicateur custom (ibreplicator), pour l'historique non nécessaire de lancer le replicator
     * @param context Context
     * @param bucketName Nom du bucket
     */
    public void setIBReplicator(Context context, String bucketName) {
        // Replaces any holder already stored under this name without stopping it.
        IBReplicatorHolder replicatorHolder = new IBReplicatorHolder();
        replicatorHolder.setReplicator(new IBReplicator(context, bucketName));

        ibreplicators.put(bucketName, replicatorHolder);
    }

    public void startReplicatorsIfNeeded()
    {
        if (!userUtils.isConnect() || !userUtils.getUser().hasPermission("premium.active"))
        {
            Log.e("[Couchbase]", "Start if needle - No login");
            return;
        }

        // When the setting is "0", replication is allowed only on Wi-Fi.
        if (
            userUtils.getSettings("allow_mobile_data_offline_sync").equals("0") &&
            !Tools.isWifi()
        )
        {
            Log.i("[Couchbase]", "Wifi désactivé : On ne démarre aucune réplication.");
            return;
        }

        // Ne pas lancer les réplications si offline mode
        if (Tools.isOfflineModeEnabled(mContext)) {
            Log.i("[Couchbase]", "Offline mode activé : On ne démarre aucune réplication.");
            return;
        }

        // Disk checks and pull setup run on a new thread. The history push below runs at once on
        // the caller thread and does not wait for this one.
        new Thread(() -> {
            // The first element is used as the number of available bytes.
            long[] bytes = Tools.getBytes(mContext);
            long bytesAvailable = bytes[0];

            boolean offlineSyncProducts = userUtils.getSettings("offline_sync_products").equals("1");
            boolean offlineSyncPhotos = userUtils.getSettings("offline_sync_photos").equals("1");

            // When the product setting is off, or free space is below the product threshold,
            // control reaches the outer else, which logs and starts nothing.
            if (offlineSyncProducts && bytesAvailable >= Constants.COUCHBASE_BUCKET_COSMETIQUES_REQUIRED_DISK_SPACE) {
                if (bytesAvailable >= Constants.COUCHBASE_BUCKET_COSMETIQUES_REQUIRED_DISK_SPACE) {
                    // The first run builds the replicator asynchronously through setReplicator.
                    // Later runs restart the stored one.
                    if (replicators.get("ib_cosmetique") == null) {
                        setReplicator("ib_cosmetique");
                    } else {
                        startReplicator("ib_cosmetique");
                    }
                } else {
                    Log.i("[Couchbase]", "ib_cosmetique: Insufficient disk space");
                }
            } else {
                Log.i("[Couchbase]", "Offline mode product disable.");
            }

            // Example with photo threshold P and product threshold C: with both settings on and
            // free space between P and P+C, photos are skipped while products may start.
            if (offlineSyncPhotos) {
                // With products on, photos need room for both buckets; with products off, the
                // photos threshold is used.
                if ((!offlineSyncProducts && bytesAvailable >= Constants.COUCHBASE_BUCKET_PHOTOS_REQUIRED_DISK_SPACE) ||
                    (offlineSyncProducts && bytesAvailable >= (Constants.COUCHBASE_BUCKET_PHOTOS_REQUIRED_DISK_SPACE + Constants.COUCHBASE_BUCKET_COSMETIQUES_REQUIRED_DISK_SPACE))
                ) {
                    if (replicators.get("ib_photos") == null) {
                        setReplicator("ib_photos");
                    } else {
                        startReplicator("ib_photos");
                    }
                }
                else
                {
                    Log.i("[Couchbase]", "ib_photos: Insufficient disk space");
                }
            } else {
                Log.i("[Couchbase]", "Offline mode photos disable.");
            }
        }).start();

        // The history push runs whatever the product and photo settings or disk space are, once
        // the login, Wi-Fi and offline-mode checks have passed.
        String bucketName = "ib_history";
        if (!ibreplicators.containsKey(bucketName)) {
            setIBReplicator(mContext, bucketName);
        }

        startIBReplicator(bucketName);
    }

    /***
     * Lancer un ibreplicator par son nom
     * @param bucketName Nom du bucket
     */
    public void startIBReplicator(String bucketName) {
        if (ibreplicators.containsKey(bucketName)) {
            IBReplicatorHolder ibReplicatorHolder = ibreplicators.get(bucketName);

            IBReplicator ibreplicator = ibReplicatorHolder.getReplicator();
            // A busy history replicator is left alone, so a second push chain is not started.
            if (ibreplicator.getStatus() == IBReplicator.STATUS_BUSY) {
                Log.i("[Couchbase]", bucketName + " startIBReplicator() - Already started");
                return;
            }

            Log.i("[Couchbase]", bucketName + " startIBReplicator() - Start replicator");

            ibreplicator.start();
        } else {
            Log.i("[Couchbase]", bucketName + " startIBReplicator() - Nothing to do");
        }
    }

    /***
     * Lancer un réplicateur par son nom
     * @param bucketName Nom du bucket
     */
    public void startReplicator(String bucketName) {
        if (replicators.containsKey(bucketName)) {
            ReplicatorHolder replicatorHolder = replicators.get(bucketName);
            // A non-null listener token marks a started replicator unless it has reached STOPPED;
            // stopReplicator clears it so the bucket can start again.
            if (replicatorHolder.getListenerToken() != null
                    && !replicatorHolder.getReplicator().getStatus().getActivityLevel().equals(ReplicatorActivityLevel.STOPPED)) {
                Log.i("[Couchbase]", bucketName + " startReplicator() - Already started");
                return;
            }

            // A listener is attached only when no token is held. After stopReplicator clears the
            // token, a restart attaches a fresh listener.
            if (replicatorHolder.getReplicator() != null && replicatorHolder.getListenerToken() == null) {
                replicatorHolder.setListenerToken(replicatorHolder.getReplicator().addChangeListener(change -> {
                    // auto stop process
                    if (change.getStatus().getActivityLevel().equals(ReplicatorActivityLevel.STOPPED)) {
                        Log.i("[Couchbase]", bucketName + " replication stopped");
                        Log.i("[Couchbase]", bucketName + " Total: " + change.getStatus().getProgress().getTotal());
                        Log.i("[Couchbase]", bucketName + " Completed: " + change.getStatus().getProgress().getCompleted());

                        // If BUSY was never seen, the start time is still negative. It is set to
                        // now, so the logged time comes out near zero rather than a huge span.
                        if (replicators.get(bucketName).getSyncStartTime() < 0)
                            replicators.get(bucketName).setSyncStartTime(System.currentTimeMillis());

                        // Compaction and the stored timestamp run on a new thread, off the
                        // replicator's callback.
                        new Thread(() -> {
                            // Compaction runs only when documents were pulled. It acts on the
                            // databases-map entry with the same name, not on the replicator's own
                            // Database object.
                            if (change.getStatus().getProgress().getCompleted() > 0) {
                                Log.i("[Couchbase]", bucketName + " compactDatabase");
                                compactDatabase(bucketName);
                            }

                            // Only a complete run stores the last-replication time. Total 120 with
                            // 120 completed stores it; 80 of 120 does not; 0 of 0 also stores it.
                            if (change.getStatus().getProgress().getCompleted() == change.getStatus().getProgress().getTotal()) {
                                userUtils.setSyncGatewayLastReplication(bucketName, System.currentTimeMillis());
                            }

                            if (replicators.get(bucketName).getSyncStartTime() > -1) {
                                long time = System.currentTimeMillis() - replicators.get(bucketName).getSyncStartTime();
                                // Reset to -1 so the next run's first BUSY event starts the clock
                                // again.
                                replicators.get(bucketName).setSyncStartTime(-1);
                                Log.i("[Couchbase]", bucketName + " sync time: " + time / 1000 + " seconds");
                            }

                            replicators.get(bucketName).setSynchronizing(false);
                            if (mListener != null) {
                                mListener.sync_stopped(bucketName);
                            }
                        }).start();
                    }

                    // Already running
                    else if (change.getStatus().getActivityLevel().equals(ReplicatorActivityLevel.BUSY)) {
                        // Only the first BUSY event of a run records the start time; later BUSY
                        // events in the same run leave it unchanged.
                        if (replicators.get(bucketName).getSyncStartTime() == -1) {
                            Log.i("[Couchbase]", bucketName + " replication is currently " + change.getStatus().getActivityLevel());
                            Log.i("[Couchbase]", bucketName + " Total: " + change.getStatus().getProgress().getTotal());
                            Log.i("[Couchbase]", bucketName + " Completed: " + change.getStatus().getProgress().getCompleted());
                            replicators.get(bucketName).setSyncStartTime(System.currentTimeMillis());
                        }

                        if (!replicators.get(bucketName).isSynchronizing())
                            replicators.get(bucketName).setSynchronizing(true);
                    }

                    // Stop process
                    else if (change.getStatus().getActivityLevel().equals(ReplicatorActivityLevel.OFFLINE)) {
                        replicators.get(bucketName).setSynchronizing(false);
                        if (mListener != null) {
                            mListener.sync_stopped(bucketName);
                        }
                    }
                }));
            }

            replicators.put(bucketName, replicatorHolder);
            Log.i("[Couchbase]", bucketName + " startReplicator() - Start replicator");
            // start is called even when the listener was already attached and the replicator had
            // reached STOPPED, which launches another one-shot pull.
            replicatorHolder.getReplicator().start();
        } else {
            Log.i("[Couchbase]", bucketName + " startReplicator() - Nothing to do");
        }
    }

    /***
     * Stopper les replicators (ET ibReplicators)
     */
    public void stopReplicators() {
        stopCouchbaseReplicators();

        for (HashMap.Entry<String, IBReplicatorHolder> entry : ibreplicators.entrySet()) {
            // Only IBReplicator.stop is called per entry, so the ibreplicators map itself is
            // unchanged during the loop.
            stopIBReplicator(entry.getKey());
        }
    }

    /***
     * Stopper que les replicators couchbase
     */
    public void stopCouchbaseReplicators() {
        for (HashMap.Entry<String, ReplicatorHolder> entry : replicators.entrySet()) {
            stopReplicator(entry.getKey());
        }
    }

    /***
     * Stopper certains replicators si c'est nécessaire
     */
    public void stopReplicatorsIfNeeded() {
        // Mirrors the start checks in reverse order but stops only the pull replicators. The
        // history push is left running.
        if (!userUtils.isConnect() || !userUtils.getUser().hasPermission("premium.active")) {
            stopCouchbaseReplicators();
            return;
        }

        if (Tools.isOfflineModeEnabled(mContext)) {
            Log.i("[Couchbase]", "Offline mode enabled: Stop Couchbase replications.");
            stopCouchbaseReplicators();
            return;
        }

        if (
            userUtils.getSettings("allow_mobile_data_offline_sync").equals("0") &&
            !Tools.isWifi()
        )
        {
            Log.i("[Couchbase]", "Wifi disabled: Stop Couchbase replications.");
            stopCouchbaseReplicators();
            return;
        }

        // Only an explicit "0" stops a bucket; any other value leaves it as it is.
        if (userUtils.getSettings("offline_sync_products").equals("0")) {
            Log.i("[Couchbase]", "ib_cosmetique : Stopping replication");
            stopReplicator("ib_cosmetique");
        }

        if (userUtils.getSettings("offline_sync_photos").equals("0")) {
            Log.i("[Couchbase]", "ib_photos : Stopping replication");
            stopReplicator("ib_photos");
        }
    }

    /***
     * Stopper un réplicateur par son nom
     * @param bucketName Nom du bucket
     */
    public void stopReplicator(String bucketName)
    {
        if (replicators.containsKey(bucketName)) {
            ReplicatorHolder replicatorHolder = replicators.get(bucketName);
            // The listener is removed before stop, so the STOPPED event caused by this stop gets
            // no compaction, no timestamp and no sync_stopped callback. The synchronizing flag is
            // cleared here instead.
            if (replicatorHolder.getListenerToken() != null) {
                // remove listener for prevent error
                ListenerToken listenerToken = replicatorHolder.getListenerToken();
                Log.i("[Couchbase]", bucketName + " stopReplicator() - Remove listener");
                replicatorHolder.getReplicator().removeChangeListener(listenerToken);
                replicatorHolder.setListenerToken(null);
                replicatorHolder.setSynchronizing(false);
                replicators.put(bucketName, replicatorHolder);
            }

            Log.i("[Couchbase]", bucketName + " stopReplicator() - Stop replicator");
            // stop is called even when no listener token was held.
            replicatorHolder.getReplicator().stop();
        } else {
            Log.i("[Couchbase]", bucketName + " stopReplicator() - Nothing to do");
        }
    }

    /***
     * Stopper un ibReplicator par son nom
     * @param bucketName Nom du bucket
     */
    public void stopIBReplicator(String bucketName)
    {
        if (ibreplicators.containsKey(bucketName)) {
            IBReplicatorHolder ibReplicatorHolder = ibreplicators.get(bucketName);

            IBReplicator ibreplicator = ibReplicatorHolder.getReplicator();
            Log.i("[Couchbase]", bucketName + " stopIBReplicator() - Stop replicator");
            ibreplicator.stop();
        } else {
            Log.i("[Couchbase]", bucketName + " stopIBReplicator() - Nothing to do");
        }
    }

    /***
     * Compresser la base de données par son nom
     * @param bucketName Nom du bucket
     */
    private void compactDatabase(String bucketName) {
        // Compaction is silently skipped for names that were never opened; an exception is only
        // logged.
        if (databases.containsKey(bucketName)) {
            Database ibDatabase = databases.get(bucketName);
            if (ibDatabase != null) {
                try {
                    ibDatabase.performMaintenance(MaintenanceType.COMPACT);
                } catch (Exception e) {
                    Log.e("[Couchbase]", e.getMessage());
                }
            }
        }
    }

    /***
     * Supprimer la base de données couchbase (replicator également)
     * @param bucketName Nom du bucket
     */
    public void deleteDatabase(String bucketName)
    {
        if (databases.containsKey(bucketName)) {
            Database ibDatabase = databases.get(bucketName);

            // The replicator's database is closed before deletion. If closing fails, the method
            // returns early, leaving both the replicator entry and the database in place.
            if (replicators.containsKey(bucketName)) {
                stopReplicator(bucketName);

                ReplicatorHolder replicatorHolder = replicators.get(bucketName);
                try {
                    replicatorHolder.getReplicatorDb().close();
                    Log.i("[Couchbase]", "Close replicator database " + bucketName + " ok");
                } catch (CouchbaseLiteException e) {
                    Log.e("[Couchbase]", e.getMessage());
                    Log.e("[Couchbase]", "Close replicator database " + bucketName + " failed");
                    return;
                }
            }

            // Dropping the entry makes the next startReplicatorsIfNeeded build a new replicator
            // through setReplicator, with a fresh session.
            replicators.remove(bucketName);

            try {
                ibDatabase.delete();
                Log.i("[Couchbase]", "Deleting database " + bucketName + " ok");

                // A new database is opened under the same name, so later lookups in the map still
                // find it.
                databases.put(bucketName, new Database(bucketName));
            } catch (CouchbaseLiteException e) {
                Log.e("[Couchbase]", e.getMessage());
                Log.e("[Couchbase]", "Deleting database " + bucketName + " failed");
            }
        }
    }

    /**
     * Returns 0 for a name that was never opened, the same as an empty database.
     */
    public long getTotalDocuments(String bucketName) {
        if (databases.containsKey(bucketName)) {
            Database ibDatabase = databases.get(bucketName);

            return ibDatabase.getCount();
        }

        return 0;
    }

    /***
     * Récupérer la taille de la base de données
     * @param bucketName Nom du bucket
     * @return Taille de la base de données (octets)
     */
    public long getDatabaseSize(String bucketName) {
        if (!databases.containsKey(bucketName)) {
            return 0;
        }

        // get size directory + cblite2
        String databaseDirectory = databases.get(bucketName).getConfig().getDirectory();
        // The database is a folder named after the bucket with the .cblite2 suffix, inside the
        // configured directory. Its size is the sum of the files within it.
        File file = new File(databaseDirectory + "/" + bucketName + ".cblite2");

        return folderSize(file);
    }

    /**
     * Adds file lengths recursively through subfolders and returns 0 for a path that is missing or
     * not a directory.
     */
    private static long folderSize(File directory) {
        long length = 0;

        if ((directory.exists() && directory.isDirectory()))
        {
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    length += file.length();
                else
                    length += folderSize(file);
            }
        }

        return length;
    }

    /**
     * Returns false for unknown buckets. The flag is maintained by the change listener and by
     * stopReplicator.
     */
    public Boolean isSynchronizing(String bucketName) {
        if (replicators.containsKey(bucketName)) {
            return replicators.get(bucketName).isSynchronizing();
        }

        return false;
    }

    /**
     * Returns the manager's own map, so IBReplicator and other callers see the databases as they
     * are opened and replaced.
     */
    public HashMap<String, Database> getDatabases() {
        return this.databases;
    }

    /**
     * sync_stopped is called from a worker thread after STOPPED handling, or directly from the
     * replicator callback on OFFLINE.
     */
    public interface IBCouchbaseManagerListener {
        void sync_stopped(String bucketName);
    }
}
