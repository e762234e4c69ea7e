/*
 * Runs an Android service that keeps an in-memory map from audio URIs to cache entries and hands
 * the slow work (downloads, loading and saving cache files, recording downloads into other cache
 * files) to separate services started with intents. Their outcomes come back as local broadcasts
 * to the four receivers registered in onCreate, which update the map and re-broadcast results
 * under the BroadcastInfo actions. Requests arrive either as start commands, dispatched on their
 * action in onStartCommand, or as direct calls from clients bound through onBind. Shared state is
 * currentCache and currentFileName, the names of the file being loaded or saved, the set of
 * pending download URIs and a count of active downloads that keeps the service in the foreground.
 * Each status change stamps lastChangeTime, and saveIfChanged starts a save only when that time is
 * later than the last confirmed save.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ServiceRequest, whose StatusListener type is the type of both statusListener and
 * statusChangeListener.
 */
public class AudioCacheService extends Service implements ServiceRequest
{
   /**
    * Passed as the first constructor argument to every AudioCacheMap this class creates, and
    * returned by getDefaultCacheSize.
    */
   final static public int DEFAULT_AUDIO_CACHE_SIZE = 1024;

   /**
    * Name under which currentCache is registered and saved. It is the fallback for SAVE_CACHE and
    * LOAD_CACHE when no name is given, and incoming broadcasts are compared against it to decide
    * whether they concern the current cache. It starts empty, so until switchCache sets it,
    * saveIfChanged and unnamed saves do nothing, because startSaver ignores empty names.
    */
   String currentFileName = "";

   /**
    * Name of the file the saver is writing, or empty. startSaver skips a second save of the same
    * name while it is set, and AudioCacheSaverReceiver clears it on SAVED, CANCELLED or ERROR for
    * that name.
    */
   private String savingFileName;
   /**
    * Name of the file the loader is reading, or empty. loadCache skips a repeated request for this
    * name, and AudioCacheLoaderReceiver clears it when that load ends.
    */
   private String loadingFileName;
   /**
    * Load deferred until the running save ends. AudioCacheSaverReceiver starts it after any
    * outcome of that save and then empties it.
    */
   private String pendingLoadFileName = "";

   /**
    * URIs whose download was started here or reported as DOWNLOADING. The set is created lazily
    * and set back to null once emptied, so null means that nothing is pending. startDownload
    * returns early for a URI that is already in it.
    */
   private Set<String> pendingDownloads;
   /**
    * Number of startForegroundNotification calls not yet balanced by finishDownload. For example,
    * two downloads started back to back raise it to 2; the first completion brings it to 1 and the
    * service stays in the foreground; the second brings it to 0, which saves and leaves the
    * foreground.
    */
   private int activeDownloads;

   /**
    * Time of the last SAVED result for the file being saved. It is taken when the broadcast
    * arrives, not when the save was started.
    */
   private long lastSaveTime;
   /**
    * Stamped on every status change reported by the map and after each load or merge.
    * hasPendingChanges compares it against lastSaveTime.
    */
   private long lastChangeTime;
   private NotificationManager notificationManager;
   /**
    * Created once by getNotificationBuilder and reused, so progress updates modify the same
    * builder that supplied the foreground notification.
    */
   private NotificationCompat.Builder notificationBuilder;

   /**
    * Optional extra listener. statusChangeListener calls it after the STATUS_CHANGE broadcast, and
    * only when it is set.
    */
   private StatusListener statusListener;

   // Static registry of the caches that currently live in memory, keyed by file name.
   private static Map<String, AudioCacheMap> audioCaches;

   // These four classes listen to the local broadcasts that are sent by the background services
   // and then update the cache accordingly.
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * In-process broadcast manager used both to register the receivers and to send every broadcast
    * of this service. It is assigned first in onCreate, before anything that uses it.
    */
   LocalBroadcastManager broadcaster;

   /**
    * Actions and extras for intents sent to this service through onStartCommand. EXTRA_FILENAME
    * and EXTRA_FROM_URI hold the same strings as their IntentExtras counterparts, so a value
    * written with one constant can be read with the other, as loadCache and the loader receiver
    * do.
    */
   public static class ServiceInfo
   {
      /**
       * ACTION_START only creates or keeps the service running; ACTION_SET_ITEM is also accepted
       * without further work.
       */
      public static final String ACTION_START = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.START";
      public static final String ACTION_DOWNLOAD = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD";
      public static final String ACTION_DELETE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.DELETE";
      public static final String ACTION_SET_ITEM = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.SET_ITEM";

      public static final String ACTION_LOAD_CACHE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.LOAD_CACHE";
      public static final String ACTION_SAVE_CACHE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.action.SAVE_CACHE";

      public static final String EXTRA_FILENAME = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FILENAME";
      /**
       * When true, SAVE_CACHE writes only if hasPendingChanges reports changes since the last
       * confirmed save; when absent it defaults to false and the save always starts.
       */
      public static final String EXTRA_ONLY_IF_CHANGED = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.ONLY_IF_CHANGED";

      public static final String EXTRA_FROM_URI = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FROM_URI";
      public static final String EXTRA_OVERWRITE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.OVERWRITE";
      public static final String EXTRA_AUTOPLAY = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.AUTOPLAY";
      /**
       * PendingIntent that is sent once the downloaded file has been recorded, but only if
       * EXTRA_AUTOPLAY is true. It travels with the download intent and comes back in the
       * downloader's or updater's broadcast.
       */
      public static final String EXTRA_AUTOPLAY_INTENT= "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT";
   }

   /**
    * Each bind builds a new ServiceBinder around this same instance, so bound clients and start
    * commands share one cache and one set of pending downloads.
    */
   @Override
   public IBinder onBind(Intent intent)
   {
      // Return our service binder to any calling service.
      return new ServiceBinder<AudioCacheService>(this);
   }

   //region Lifecycle

   @Override
   public void onCreate()
   {
      // Sets up the broadcaster, the cache directory, the notification channel and a usable
      // current map, then registers each receiver that is not yet registered.
      super.onCreate();

      broadcaster = LocalBroadcastManager.getInstance(this);
      // AudioCacheMap.directory is static, so this one assignment fixes the directory for every
      // map in the process: an "audio_cache" folder inside the app's private files directory.
      AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
      notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

      // Notification channels exist only from API 26. The channel id "audio_cache" must match the
      // id passed to NotificationCompat.Builder in getNotificationBuilder.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationChannel channel =
            new NotificationChannel("audio_cache",
               getString(R.string.audio_manager_notification_channel),
               NotificationManager.IMPORTANCE_LOW);

         // The channel is hidden on the lock screen and has no badge, lights or vibration, and its
         // importance is low, because it only carries download progress.
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);

         notificationManager.createNotificationChannel(channel);
      }

      // The field initializer already created a map; this replaces it only when it is null or the
      // shared EMPTY_CACHE, so after this block currentCache is a real map of its own.
      if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE)
      {
         currentCache = new AudioCacheMap(DEFAULT_AUDIO_CACHE_SIZE, deleteListener);
      }

      // The field initializer builds the map without a status listener. Attaching it here makes
      // each change on the map stamp lastChangeTime and send a STATUS_CHANGE broadcast.
      currentCache.statusListener = statusChangeListener;

      // Each receiver is registered only while its field is null; onDestroy unregisters it and
      // sets the field back to null, which keeps registration and unregistration paired.
      if (downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.ERROR");
         // Category matching requires every category on an incoming intent to be listed in the
         // filter, so adding DEFAULT also accepts broadcasts that carry it.
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
         {
            broadcaster.registerReceiver(downloaderReceiver, filter);
         }
      }

      if (saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
         {
            broadcaster.registerReceiver(saverReceiver, filter);
            // Starts with no save in progress, so no stale name can block the first save.
            savingFileName = "";
         }
      }

      if (loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
         {
            broadcaster.registerReceiver(loaderReceiver, filter);
            // Starts with no load in progress, so the first loadCache request for any name goes
            // through.
            loadingFileName = "";
         }
      }

      if (updaterReceiver == null)
      {
         // Outcomes of the SET_DOWNLOADED requests sent to AudioCacheUpdater by
         // broadcastSetDownloaded.
         IntentFilter filter = new IntentFilter("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null)
         {
            broadcaster.registerReceiver(updaterReceiver, filter);
         }
      }
   }

   /**
    * Dispatches on the intent's action. The action is read without a null check. START_NOT_STICKY
    * stops the system from recreating the service with a null intent when no start requests are
    * pending.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String action = intent.getAction();

      if (action.equals(ServiceInfo.ACTION_START))
      {
         // Starting the service needs no further work.
      }
      else if (action.equals(ServiceInfo.ACTION_SAVE_CACHE))
      {
         // Falls back to currentFileName. If both are empty, fileName stays null or empty and
         // startSaver ignores it, so nothing is saved.
         String fileName = intent.getStringExtra(ServiceInfo.EXTRA_FILENAME);
         if (fileName == null || fileName.length() == 0)
         {
            // If no filename is given, assume the currently loaded filename.
            if (currentFileName != null && currentFileName.length() > 0)
            {
               fileName = currentFileName;
            }
         }

         boolean onlyIfChanged = intent.getBooleanExtra(ServiceInfo.EXTRA_ONLY_IF_CHANGED, false);

         if (!onlyIfChanged || hasPendingChanges())
         {
            saveCache(fileName);
         }
      }
      else if (action.equals(ServiceInfo.ACTION_LOAD_CACHE))
      {
         // Uses the same fallback as SAVE_CACHE; loadCache ignores a name that is still null or
         // empty.
         String fileName = intent.getStringExtra(ServiceInfo.EXTRA_FILENAME);
         if (fileName == null || fileName.length() == 0)
         {
            // If no filename is given, assume the currently loaded filename.
            if (currentFileName != null && currentFileName.length() > 0)
            {
               fileName = currentFileName;
            }
         }

         loadCache(fileName);
      }
      else if (action.equals(ServiceInfo.ACTION_SET_ITEM))
      {
         // Nothing to do for this action.
      }
      else if (action.equals(ServiceInfo.ACTION_DOWNLOAD))
      {
         // A missing EXTRA_FROM_URI arrives as null. startDownload then enters the foreground,
         // finds no URI, calls finishDownload and returns false.
         String fromUri = intent.getStringExtra(ServiceInfo.EXTRA_FROM_URI);
         boolean overwrite = intent.getBooleanExtra(ServiceInfo.EXTRA_OVERWRITE, false);
         boolean autoplay = intent.getBooleanExtra(ServiceInfo.EXTRA_AUTOPLAY, false);
         PendingIntent autoplayIntent = intent.getParcelableExtra(ServiceInfo.EXTRA_AUTOPLAY_INTENT);
         startDownload(fromUri, overwrite, autoplay, autoplayIntent);
      }
      else if (action.equals(ServiceInfo.ACTION_DELETE))
      {
         // The result of deleteCache is not used here; outcomes reach listeners only through the
         // DELETED or ERROR broadcasts.
         String fromUri = intent.getStringExtra(ServiceInfo.EXTRA_FROM_URI);
         deleteCache(fromUri);
      }

      return START_NOT_STICKY;
   }

   /**
    * Returning true asks the system to call onRebind, instead of onBind again, when clients bind
    * after all of them have unbound.
    */
   @Override
   public boolean onUnbind(Intent intent)
   {
      // All clients have unbound with unbindService()
      return true;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Receivers go first, so results arriving late from the background services no longer touch the
    * state torn down below. The final save is started before currentCache is cleared; the saver
    * takes the map from the static registry.
    */
   @Override
   public void onDestroy()
   {
      if (downloaderReceiver != null)
      {
         broadcaster.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         broadcaster.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         // Clearing this before saveIfChanged below means an unfinished save of the same name does
         // not block the final save.
         savingFileName = "";
      }

      if (loaderReceiver != null)
      {
         broadcaster.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFileName = "";
      }

      if (updaterReceiver != null)
      {
         broadcaster.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      saveIfChanged();

      if (currentCache != null)
      {
         // The map can stay reachable through the static registry after this service is gone, so
         // its listeners are detached to stop callbacks into a destroyed service.
         currentCache.statusListener = null;
         currentCache.deleteListener = null;
      }

      currentCache = null;

      super.onDestroy();
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   //endregion

   //region Internal > Loader/Saver

   final void loadCache(String fileName)
   {
      // Null or empty names are ignored.
      if (fileName != null && fileName.length() > 0)
      {
         // If the file being loaded is already loading, skip everything.
         if (!fileName.equals(loadingFileName))
         {
            // The loader's result returns through AudioCacheLoaderReceiver. Because this method
            // leaves currentFileName unchanged, the receiver switches to the loaded map only if
            // this name is already the current one, as after switchCache.
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(ServiceInfo.EXTRA_FILENAME, fileName);
            // Set before the loader starts, so a repeated request arriving meanwhile is skipped by
            // the check above.
            loadingFileName = fileName;

            startService(loaderIntent);

            // A deferred load of the same name is now running, so it is dropped to avoid starting
            // it twice after the save ends.
            if (fileName.equals(pendingLoadFileName))
            {
               pendingLoadFileName = "";
            }
         }
      }
   }

   /**
    * Returns false when there is no current cache, for example after onDestroy.
    */
   public final boolean hasCacheEntry(String fromUri)
   {
      boolean result = false;
      if (currentCache != null)
      {
         result = currentCache.hasEntry(fromUri);
      }
      return result;
   }

   public final boolean isCached(String fromUri)
   {
      boolean result = false;
      if (currentCache != null)
      {
         result = currentCache.isCached(fromUri);
      }
      return result;
   }

   /**
    * Gives CacheItem.empty() instead of null when there is no current cache, so callers need no
    * null check.
    */
   public final CacheItem getCacheItem(String fromUri)
   {
      if (currentCache != null)
      {
         return currentCache.getItem(fromUri);
      }
      return CacheItem.empty();
   }

   // Full filesystem path of the cached file for the given URI.
   public final String getFilePath(String fromUri)
   {
      // Empty string when there is no current cache.
      if (currentCache != null)
      {
         return currentCache.getFilePath(fromUri);
      }
      return "";
   }

   // File name of the cached file for the given URI.
   public final String getFileName(String fromUri)
   {
      if (currentCache != null)
      {
         return currentCache.getFileName(fromUri);
      }
      return "";
   }

   /**
    * Always passes currentCache, so saving under a name other than currentFileName writes the
    * current map under that name and registers it there.
    */
   final void saveCache(String fileName)
   {
      // Fire an Intent that makes the saver get our AudioCacheMap and save it to disk.
      startSaver(fileName, currentCache);
   }

   /**
    * Makes the map registered under fileName current. If none is registered, a fresh empty map
    * becomes current at once, is registered under the name, and a load starts. When LOADED for
    * that name arrives, the receiver calls this method again with merging on. If the loader has
    * registered its own map under the name by then, changes made on the fresh map meanwhile are
    * merged into it.
    */
   final void switchCache(String fileName, boolean mergeWithCurrent)
   {
      // getCache also returns null for an empty name. A fresh map is then built, but registerCache
      // and loadCache both ignore the empty name.
      AudioCacheMap newCache = getCache(fileName);
      if (newCache == null)
      {
         // No cache registered under this name yet: start a new one and load it from disk.
         currentCache = new AudioCacheMap(DEFAULT_AUDIO_CACHE_SIZE, deleteListener);
         currentCache.statusListener = statusChangeListener;

         registerCache(fileName, currentCache);

         loadCache(fileName);
      }
      else
      {
         // A map taken from the registry may have been created elsewhere or detached in onDestroy,
         // so both listeners are attached again.
         newCache.deleteListener = deleteListener;
         newCache.statusListener = statusChangeListener;

         // Merge the current cache into the new one.
         if (mergeWithCurrent && currentCache != null && newCache != currentCache)
         {
            newCache.mergeFrom(currentCache);
         }

         currentCache = newCache;
      }

      // Set in both branches, so the loader receiver, which compares against currentFileName,
      // accepts the LOADED result of the load started above.
      currentFileName = fileName;
   }

   //endregion

   //region Public > Widget interface

   public final boolean downloadAudio(String fromUri)
   {
      // Plain download: no overwrite, no autoplay and no PendingIntent.
      return startDownload(fromUri, false, false, null);
   }

   /**
    * Returns true when the URI is already pending, when an existing file is reused, or when the
    * download was handed to FileDownloader. It returns false when there is no cache, the URI is
    * empty or the network check fails. Every path that hands nothing off calls finishDownload to
    * balance the increment made by startForegroundNotification.
    */
   public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
   {
      // If the download is already in the queue somewhere, don't do anything.
      if (isPendingDownload(fromUri))
      {
         // Returns before the foreground counter is raised, so a duplicate request leaves
         // activeDownloads unchanged.
         return true;
      }

      // The service enters the foreground before any check; each return that starts no download
      // lowers the count again.
      startForegroundNotification(getNotificationBuilder().setContentText("").build());

      if (currentCache != null)
      {
         if (fromUri != null && fromUri.length() > 0)
         {
            // If the cache already contains a downloaded item for the URI, use that.
            if (!overwrite && currentCache.isCached(fromUri))
            {
               // Reuse needs both a cached entry and the file on disk; if the file is gone, the
               // code falls through and downloads it again.
               String destination = currentCache.getFilePath(fromUri);
               File file = new File(destination);
               if (file.exists())
               {
                  // Set the item to READY and broadcast an ALREADY_IN_CACHE message.
                  currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                  broadcastAlreadyInCache(fromUri, destination);
                  // Nothing was handed off, so the foreground count raised above is lowered again
                  // here.
                  finishDownload();
                  return true;
               }
            }

            // Make sure we have network access before starting the download.
            if (NetworkUtils.isAvailable())
            {
               currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

               File destinationDirectory = new File(currentCache.getDirectory());
               // Creates the cache directory and any missing parents before the downloader writes
               // into it.
               destinationDirectory.mkdirs();

               // The map chooses the destination file name and stores it on the entry; the intent
               // below reads it back through getFilePath.
               String destination = currentCache.createFileName(fromUri);
               currentCache.setFilePath(fromUri, destination);

               Intent downloadIntent = new Intent(this, FileDownloader.class);
               downloadIntent.putExtra(IntentExtras.EXTRA_FROM_URI, fromUri);
               downloadIntent.putExtra(IntentExtras.EXTRA_TO_PATH, currentCache.getFilePath(fromUri));

               downloadIntent.putExtra(IntentExtras.EXTRA_ACCEPT_HEADER, "audio/*");

               downloadIntent.putExtra(ServiceInfo.EXTRA_AUTOPLAY, autoplay);
               // The current cache name travels with the download. FileDownloaderReceiver compares
               // it with currentFileName to decide whether to apply the result here or forward it
               // to the updater for that other file.
               downloadIntent.putExtra(IntentExtras.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

               downloadIntent.putExtra(IntentExtras.EXTRA_TIMESTAMP, System.currentTimeMillis());

               if (autoplayIntent != null)
               {
                  downloadIntent.putExtra(ServiceInfo.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
               }

               // The downloader always receives false; the overwrite argument only decides above
               // whether an existing cached file is reused.
               downloadIntent.putExtra(ServiceInfo.EXTRA_OVERWRITE, false);

               // Download the item; the result comes back to our FileDownloaderReceiver.
               ArrayList<String> unacceptableTypes = new ArrayList<>();
               unacceptableTypes.add("text/html");
               downloadIntent.putStringArrayListExtra(IntentExtras.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
               startService(downloadIntent);

               // Recorded after the downloader is started. The DOWNLOADING broadcast adds the same
               // URI again, which the set ignores.
               addPendingDownload(fromUri);

               return true;
            }
         }
      }

      // Reached with no cache, an empty URI or no network; it undoes the foreground count raised
      // above.
      finishDownload();
      return false;
   }

   /**
    * Returns true once the URI is cached and the network check passes, even when the file path is
    * empty or the deletion is still running; otherwise it returns false. When the file exists, its
    * outcome arrives later through the callback: success unpins the item, sets it READY and
    * broadcasts DELETED, while failure broadcasts ERROR with a message.
    */
   public final boolean deleteCache(final String fromUri)
   {
      if (currentCache != null)
      {
         // Make sure the URI isn't empty.
         if (fromUri != null && fromUri.length() > 0)
         {
            if (NetworkUtils.isAvailable())
            {
               if (currentCache.isCached(fromUri))
               {
                  // Get the full path to the file.
                  final String filePath = currentCache.getFilePath(fromUri);
                  if (filePath != null && filePath.length() > 0)
                  {
                     // If the file exists, delete it. Otherwise just clear the status and pinned flag.
                     File file = new File(filePath);
                     if (file.exists())
                     {
                        // The callback runs when the deletion finishes, not before execute
                        // returns, so the item keeps its pinned flag and status until then.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                           @Override
                           public void onDeleteComplete(boolean result)
                           {
                              if (result)
                              {
                                 // The file has been deleted, so set its status back to READY and clear its flags.
                                 currentCache.setPinned(fromUri, false);
                                 currentCache.setStatus(fromUri, CacheItem.CacheState.READY);

                                 broadcastDeleted(fromUri, filePath);
                              }
                              else
                              {
                                 broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                              }
                           }
                        });

                        deleter.execute(filePath);
                     }
                     else
                     {
                        // The file doesn't exist, so just clear the pinned flag and set the state back to READY.
                        currentCache.setPinned(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                     }
                  }

                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * This setter and the ones below forward to currentCache and are ignored when it is null, as
    * after onDestroy.
    */
   public final void setItemStatus(String fromUri, CacheItem.CacheState status)
   {
      if (currentCache != null)
      {
         currentCache.setStatus(fromUri, status);
      }
   }

   public final void setItemPriority(String fromUri, int priority)
   {
      if (currentCache != null)
      {
         currentCache.setPriority(fromUri, priority);
      }
   }

   public final void setItemPriorityAndStatus(String fromUri, int priority, CacheItem.CacheState status)
   {
      if (currentCache != null)
      {
         currentCache.setPriorityAndStatus(fromUri, priority, status);
      }
   }

   public final void setItemPinned(String fromUri, boolean pinned)
   {
      if (currentCache != null)
      {
         currentCache.setPinned(fromUri, pinned);
      }
   }

   /**
    * Stores the given position on the item through setPosition.
    */
   public final void savePosition(String fromUri, int position)
   {
      if (currentCache != null)
      {
         currentCache.setPosition(fromUri, position);
      }
   }

   public final void setComplete(String fromUri, boolean complete)
   {
      if (currentCache != null)
      {
         currentCache.setComplete(fromUri, complete);
      }
   }

   public final String getCurrentDirectory()
   {
      String result = "";
      if (currentCache != null)
      {
         result = currentCache.getDirectory();
      }
      return result;
   }

   /**
    * Static accessor, so callers need no running instance to learn the size handed to new maps.
    */
   static int getDefaultCacheSize()
   {
      return DEFAULT_AUDIO_CACHE_SIZE;
   }

   //endregion

   //region Internal > Pending download methods

   final boolean isPendingDownload(String fromUri)
   {
      // False for a null URI or when nothing is pending.
      boolean result = false;
      if (pendingDownloads != null && fromUri != null)
      {
         result = pendingDownloads.contains(fromUri);
      }
      return result;
   }

   private void addPendingDownload(String fromUri)
   {
      // The set is created on first use and dropped again in removePendingDownload once it is
      // empty.
      if (pendingDownloads == null)
      {
         pendingDownloads = new ArraySet<>();
      }
      pendingDownloads.add(fromUri);
   }

   private void removePendingDownload(String fromUri)
   {
      if (pendingDownloads != null)
      {
         pendingDownloads.remove(fromUri);
         // Once all downloads are removed, set the variable back to null.
         if (pendingDownloads.isEmpty())
         {
            // Null again, matching the null check in isPendingDownload.
            pendingDownloads = null;
         }
      }
   }

   /**
    * Balances one startForegroundNotification call. At zero or below, the count is clamped to 0,
    * changes are saved and the foreground notification is removed. For example, a result for the
    * current file with no matching start would take the count to -1, and the clamp resets it to 0.
    */
   private void finishDownload()
   {
      activeDownloads--;

      // Once all downloads are finished, save the cache and leave the foreground.
      if (activeDownloads <= 0)
      {
         activeDownloads = 0;

         // Saved before leaving the foreground, while the service is still in the foreground.
         saveIfChanged();

         // Remove the foreground service and its notification.
         stopForeground(true);
      }
   }

   //endregion

   //region Internal > Helpers

   private static String getFileNameFromPath(String filePath)
   {
      // Returns the part after the last separator. For example, "/data/files/audio_cache/abc.mp3"
      // gives "abc.mp3" and "C:\\a\\b.mp3" gives "b.mp3"; a name with no separator is returned
      // unchanged, and null gives "". A '/' is searched first, so in "a\\b/c" the result is "c".
      int index;
      if (filePath == null)
      {
         return "";
      }

      // Strip the directories from the full path.
      index = filePath.lastIndexOf('/');
      if (index < 0)
      {
         index = filePath.lastIndexOf('\\');
      }
      if (index >= 0)
      {
         return filePath.substring(index + 1);
      }

      return filePath;
   }

   //endregion

   //region Internal > NotificationChannel

   private void startForegroundNotification(Notification notification)
   {
      // Each call raises the count, but startForeground uses one notification id, so repeated
      // calls replace a single notification.
      activeDownloads++;

      // The same id is used by the PROGRESS handler's notify, so progress updates replace this
      // foreground notification in place.
      startForeground(R.id.audio_download_notification, notification);
   }

   private NotificationCompat.Builder getNotificationBuilder()
   {
      // Built once with channel "audio_cache", created in onCreate. setOnlyAlertOnce keeps
      // frequent progress updates from alerting again, and ongoing stops the user from swiping the
      // notification away.
      if (notificationBuilder == null)
      {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }

      return notificationBuilder;
   }

   //endregion

   //region Internal > Broadcasters and BroadcastReceivers

   public static void registerCache(String filename, AudioCacheMap cache)
   {
      // Empty names are ignored, and a null cache removes the entry. ConcurrentHashMap rejects
      // null keys and values, which is why null becomes a remove and why empty or null names never
      // reach put.
      if (filename != null && filename.length() > 0)
      {
         if (audioCaches == null)
         {
            audioCaches = new ConcurrentHashMap<>();
         }

         if (audioCaches != null)
         {
            if (cache != null)
            {
               audioCaches.put(filename, cache);
            }
            else
            {
               audioCaches.remove(filename);
            }
         }
      }
   }

   /**
    * Null for a null or empty name, before any registration, or when nothing is registered under
    * the name.
    */
   public static AudioCacheMap getCache(String filename)
   {
      if (filename != null && filename.length() > 0)
      {
         if (audioCaches != null)
         {
            return audioCaches.get(filename);
         }
      }
      return null;
   }

   /**
    * The timestamp comes first, so hasPendingChanges already sees the change when the
    * STATUS_CHANGE broadcast and then the optional external listener run.
    */
   private ServiceRequest.StatusListener statusChangeListener = new StatusListener()
   {
      @Override
      public void onStatusChanged(String fromUri, CacheItem.CacheState status)
      {
         // We know that the AudioCacheMap was just updated.
         lastChangeTime = System.currentTimeMillis();

         // Broadcast the new status to any other services that care.
         broadcastStatusChange(fromUri, status);
         if (statusListener != null)
         {
            statusListener.onStatusChanged(fromUri, status);
         }
      }
   };


   /**
    * Turns the map's report of a file deletion into DELETED on success, or into ERROR with a
    * message naming the path on failure.
    */
   private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
   {
      @Override
      public void onFileDeleted(String file, String filePath, boolean result)
      {
         if (result)
         {
            broadcastDeleted(file, filePath);
         }
         else
         {
            broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, filePath));
         }
      }
   };

   /**
    * Declared below deleteListener and statusChangeListener because field initializers run in text
    * order; declared above them, it would receive a null listener.
    */
   AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_AUDIO_CACHE_SIZE, deleteListener);

   /**
    * Handles a load flagged as merge-and-delete. The map loaded from fileName takes in the current
    * map, becomes current, and is registered under currentFileName; then the source file is
    * deleted, marked as not found and removed from the registry. Example: current "main", loaded
    * "old" gives one map registered as "main", with "old" removed. Returns true only if a map was
    * registered under fileName, and false for null, empty or currentFileName itself.
    */
   private boolean mergeAndDelete(String fileName)
   {
      if (fileName != null)
      {
         if (fileName.length() > 0)
         {
            // We can't merge the file onto itself.
            if (!fileName.equals(currentFileName))
            {
               AudioCacheMap fromCache = getCache(fileName);
               if (fromCache != null)
               {
                  if (fromCache != null)
                  {
                     fromCache.deleteListener = deleteListener;
                     fromCache.statusListener = statusChangeListener;

                     // Merge the current cache into it, unless both are the same cache.
                     if (fromCache != currentCache && currentCache != null)
                     {
                        // The skip when both are the same map avoids merging a map into itself.
                        fromCache.mergeFrom(currentCache);
                     }

                     currentCache = fromCache;
                     // The merged map now stands for the current file, so it replaces whatever was
                     // registered under currentFileName.
                     registerCache(currentFileName, currentCache);
                  }

                  // Delete the file itself.
                  File file = getFileStreamPath(fileName);
                  String path = file.getAbsolutePath();

                  if (file.exists())
                  {
                     // The deletion result is ignored; the file is marked as not found below
                     // whether or not it was removed.
                     FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                     {
                        @Override
                        public void onDeleteComplete(boolean result)
                        {
                        }
                     });

                     deleter.execute(path);
                  }

                  // Remember that this file has been deleted, so it is not loaded again.
                  markNotFound(this, fileName);

                  // Remove the filename from the registry.
                  if (fileName != null && fileName.length() > 0 && audioCaches != null)
                  {
                     audioCaches.remove(fileName);
                  }

                  return true;
               }
            }
         }
      }

      // Reached for null, empty or current names, and when no map is registered under fileName.
      return false;
   }

   // Hands the downloaded item to the AudioCacheUpdater so it is added to its own audio cache file.
   private void broadcastSetDownloaded(String audioCacheFileName, String fromUri, String toPath, Intent sourceIntent)
   {
      // Nothing is sent unless the cache name, URI and path are all non-empty.
      if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty()
         && toPath != null && !toPath.isEmpty())
      {
         Intent updaterIntent = new Intent("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheUpdater.action.SET_DOWNLOADED",
            null, getApplicationContext(), AudioCacheUpdater.class);
         if (sourceIntent != null)
         {
            // All extras of the downloader's broadcast are copied first, including the autoplay
            // flag and PendingIntent, and the three puts below then override the cache name, key
            // and path.
            updaterIntent.putExtras(sourceIntent.getExtras());
         }
         updaterIntent.putExtra(IntentExtras.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
         updaterIntent.putExtra(IntentExtras.EXTRA_KEY, fromUri);
         updaterIntent.putExtra(IntentExtras.EXTRA_PATH, toPath);
         // startForegroundService lets the updater start even when the app is in the background on
         // API 26 and later; the updater must then call startForeground promptly.
         ContextCompat.startForegroundService(this, updaterIntent);
      }
   }

   /**
    * Applies loader results. LOADED either merges and deletes, or switches to the loaded map when
    * it is for the current file. CANCELLED, FILE_NOT_FOUND and ERROR are reported only when they
    * concern the file being loaded. Loads flagged as merge-and-delete never report errors.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String fileName = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
            if (fileName != null && fileName.length() > 0)
            {
               // The flag marks a load meant to fold another file into the current cache rather
               // than to replace it.
               boolean mergeAndDelete = intent.getBooleanExtra(IntentExtras.EXTRA_MERGE_AND_DELETE, false);
               if (mergeAndDelete)
               {
                  if (mergeAndDelete(fileName))
                  {
                     // Stamping a change makes the merged content count as unsaved, so the next
                     // saveIfChanged writes it.
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(fileName);
                  }
               }
               else
               {
                  // Only switch the cache if it is still the current one.
                  if (fileName.equals(currentFileName))
                  {
                     // Merging keeps entries that were changed on the placeholder map while the
                     // load ran.
                     switchCache(fileName, true);

                     if (fileName.equals(pendingLoadFileName))
                     {
                        pendingLoadFileName = "";
                     }

                     // The switched-in content counts as unsaved, so the next saveIfChanged writes
                     // it.
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(fileName);
                     loadingFileName = "";
                  }
                  else if (fileName.equals(loadingFileName))
                  {
                     // Another file's load is over too; the loader registered its map.
                     loadingFileName = "";
                  }
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            // Ignored unless it concerns the file being loaded, so an old cancel does not clear a
            // newer load.
            String fileName = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
            if (fileName != null && fileName.equals(loadingFileName))
            {
               broadcastCancelled(fileName);
               loadingFileName = "";
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
            String fileName = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);

            // For a merge-and-delete load, a missing source file is only recorded as not found;
            // loadingFileName and listeners are left untouched.
            boolean mergeAndDelete = intent.getBooleanExtra(IntentExtras.EXTRA_MERGE_AND_DELETE, false);
            if (mergeAndDelete)
            {
               // Remember that the file is missing, so it is not loaded again.
               markNotFound(AudioCacheService.this, fileName);
            }
            else
            {
               // Only report the error if we're still looking for this file.
               if (fileName != null && fileName.equals(loadingFileName))
               {
                  // The error broadcast carries an empty FILE extra and no file name.
                  broadcastError();
                  loadingFileName = "";
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            // Errors of merge-and-delete loads are dropped entirely.
            String fileName = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
            // Only report the error if we're still looking for this file.
            if (!intent.getBooleanExtra(IntentExtras.EXTRA_MERGE_AND_DELETE, false))
            {
               if (fileName != null && fileName.equals(loadingFileName))
               {
                  broadcastError();
                  loadingFileName = "";
               }
            }
         }
      }
   }

   /**
    * Applies saver results for the name being saved only. Each outcome clears savingFileName and
    * then starts any deferred load. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the
    * changes still count as pending and the next saveIfChanged tries again.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String fileName = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);

            if (fileName != null && fileName.equals(savingFileName))
            {
               // Taken at receipt, so hasPendingChanges treats all changes stamped before this
               // moment as saved.
               lastSaveTime = System.currentTimeMillis();

               broadcastAudioCacheSaved(fileName);
               savingFileName = "";

               // The deferred load starts only after the save of that name is over.
               if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
               {
                  loadCache(pendingLoadFileName);
                  pendingLoadFileName = "";
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String fileName = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
            if (fileName != null && fileName.equals(savingFileName))
            {
               broadcastCancelled(fileName);
               savingFileName = "";

               if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
               {
                  loadCache(pendingLoadFileName);
                  pendingLoadFileName = "";
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String fileName = intent.getStringExtra(IntentExtras.EXTRA_FILENAME);
            // Only report the error if we're still saving this file.
            if (fileName != null && fileName.equals(savingFileName))
            {
               broadcastError();
               savingFileName = "";

               if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
               {
                  loadCache(pendingLoadFileName);
                  pendingLoadFileName = "";
               }
            }
         }
      }
   }

   /**
    * Applies results of SET_DOWNLOADED requests. SAVED fires autoplay if requested and always
    * broadcasts DOWNLOADED, but lowers the foreground count only when the URI was pending here.
    * CANCELLED and ERROR only clear a pending URI and lower the count, without a broadcast.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String fromUri = intent.getStringExtra(IntentExtras.EXTRA_KEY);

            if (fromUri != null && fromUri.length() > 0)
            {
               String path = intent.getStringExtra(IntentExtras.EXTRA_PATH);

               boolean autoplay = intent.getBooleanExtra(ServiceInfo.EXTRA_AUTOPLAY, false);
               if (autoplay)
               {
                  PendingIntent pendingIntent = intent.getParcelableExtra(ServiceInfo.EXTRA_AUTOPLAY_INTENT);
                  if (pendingIntent != null)
                  {
                     try
                     {
                        // send throws CanceledException when the PendingIntent's target can no
                        // longer accept it.
                        pendingIntent.send();
                     }
                     catch (PendingIntent.CanceledException e)
                     {
                        // Ignore the error; the file is still downloaded, just not autoplayed.
                     }
                  }
               }

               // Only a download counted in this instance may lower activeDownloads.
               if (isPendingDownload(fromUri))
               {
                  removePendingDownload(fromUri);
                  broadcastDownloaded(fromUri, path);

                  finishDownload();
               }
               else
               {
                  broadcastDownloaded(fromUri, path);
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra(IntentExtras.EXTRA_KEY);
            if (fromUri != null && fromUri.length() > 0)
            {
               if (isPendingDownload(fromUri))
               {
                  removePendingDownload(fromUri);
                  finishDownload();
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra(IntentExtras.EXTRA_KEY);
            if (fromUri != null && fromUri.length() > 0)
            {
               if (isPendingDownload(fromUri))
               {
                  removePendingDownload(fromUri);
                  finishDownload();
               }
            }
         }
      }
   }

   /**
    * Applies downloader results to currentCache when they carry the current cache name or the URI
    * has an entry in the current map. DOWNLOADED results for another cache name are also forwarded
    * to the updater. Example: a download started under "a" finishes after switchCache("b"); it
    * updates the "b" map only if that map has the URI, and it is forwarded to the updater for "a"
    * either way.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         String audioCacheFileName = intent.getStringExtra(IntentExtras.EXTRA_AUDIO_CACHE_FILENAME);
         boolean isCurrentAudioCacheFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

         // Adding the URI marks it as pending, so a later DOWNLOADED, CANCELLED or ERROR for it
         // lowers the foreground count.
         if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
               // Only update items that belong to the current cache.
               if (isCurrentAudioCacheFile || currentCache.hasEntry(fromUri))
               {
                  String toPath = intent.getStringExtra(IntentExtras.EXTRA_TO_PATH);

                  // Keep track of who is downloading what.
                  currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                  addPendingDownload(fromUri);

                  broadcastDownloading(fromUri, toPath);
               }
            }
         }

         if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
               // Only update items that belong to the current cache.
               if (isCurrentAudioCacheFile || currentCache.hasEntry(fromUri))
               {
                  String toPath = intent.getStringExtra(IntentExtras.EXTRA_TO_PATH);

                  // A downloaded item is pinned; deleteCache clears the pin when it removes the
                  // file.
                  currentCache.setPinned(fromUri, true);
                  currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                  boolean autoplay = intent.getBooleanExtra(ServiceInfo.EXTRA_AUTOPLAY, false);
                  if (autoplay)
                  {
                     PendingIntent pendingIntent = intent.getParcelableExtra(ServiceInfo.EXTRA_AUTOPLAY_INTENT);
                     if (pendingIntent != null)
                     {
                        try
                        {
                           pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                           // Ignore the error; the file is still downloaded, just not autoplayed.
                        }
                     }
                  }

                  // Decided before removePendingDownload, which would otherwise make
                  // isPendingDownload false.
                  boolean shouldFinishDownload = isCurrentAudioCacheFile || isPendingDownload(fromUri);

                  removePendingDownload(fromUri);
                  broadcastDownloaded(fromUri, toPath);

                  if (shouldFinishDownload)
                  {
                     finishDownload();
                  }
               }

               // If the download belongs to another audio cache file, have the updater record it there.
               if (!isCurrentAudioCacheFile)
               {
                  // Forwarded whether or not the current map had an entry, so the file's own cache
                  // records the download.
                  String toPath = intent.getStringExtra(IntentExtras.EXTRA_TO_PATH);

                  broadcastSetDownloaded(audioCacheFileName, fromUri, toPath, intent);
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
               if (isCurrentAudioCacheFile || currentCache.hasEntry(fromUri))
               {
                  // Both counts default to 0. The int casts keep the low 32 bits, so byte counts
                  // up to Integer.MAX_VALUE (about 2 GiB) pass through unchanged.
                  long progress = intent.getLongExtra(IntentExtras.EXTRA_PROGRESS_BYTES, 0);
                  long size = intent.getLongExtra(IntentExtras.EXTRA_TOTAL_BYTES, 0);

                  String toPath = intent.getStringExtra(IntentExtras.EXTRA_TO_PATH);
                  String message = "";
                  if (toPath != null)
                  {
                     // The notification text is only the file name, such as "abc.mp3", not the
                     // full path.
                     message = getFileNameFromPath(toPath);
                  }

                  // Update the foreground notification with the new progress.
                  notificationBuilder = getNotificationBuilder().setContentText(message);
                  notificationBuilder = notificationBuilder.setProgress((int)size, (int)progress, false);

                  notificationManager.notify(R.id.audio_download_notification, notificationBuilder.build());
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
               if (isCurrentAudioCacheFile || currentCache.hasEntry(fromUri))
               {
                  // The status is set for any matching item, but the foreground count is lowered
                  // only for a download that is counted here.
                  currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                  if (isCurrentAudioCacheFile || isPendingDownload(fromUri))
                  {
                     removePendingDownload(fromUri);

                     finishDownload();
                  }
               }
            }
         }
         else if ("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra(IntentExtras.EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
               if (isCurrentAudioCacheFile || currentCache.hasEntry(fromUri))
               {
                  currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                  // A message goes through the one-argument overload, which puts it in the FILE
                  // extra; without a message, a plain ERROR with an empty FILE is sent.
                  String errorMessage = intent.getStringExtra(IntentExtras.EXTRA_ERROR_MESSAGE);
                  if (errorMessage != null && errorMessage.length() > 0)
                  {
                     broadcastErrorMessage(errorMessage);
                  }
                  else
                  {
                     broadcastError();
                  }

                  if (isCurrentAudioCacheFile || isPendingDownload(fromUri))
                  {
                     removePendingDownload(fromUri);

                     // The download is over, even though it failed.
                     finishDownload();
                  }
               }
            }
         }
      }
   }

   //endregion

   //region Internal > Genericish Messages

   final void broadcastError()
   {
      // ERROR with an empty FILE extra and no ERROR_MESSAGE.
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.ERROR);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FILE, "");

      broadcaster.sendBroadcast(iBroadcast);
   }

   // Sends an ERROR broadcast that carries the message in the FILE extra.
   final void broadcastErrorMessage(String message)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.ERROR);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FILE, message);

      broadcaster.sendBroadcast(iBroadcast);
   }

   /**
    * Puts the file in FILE and the text in ERROR_MESSAGE, unlike the one-argument overload, which
    * puts the message itself in FILE.
    */
   final void broadcastErrorMessage(String fileName, String message)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.ERROR);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_ERROR_MESSAGE, message);
      iBroadcast.putExtra(IntentExtras.EXTRA_FILE, fileName);

      broadcaster.sendBroadcast(iBroadcast);
   }

   //endregion

   //region Internal > PlaybackService Broadcasts

   final void broadcastAudioCacheSaved(String fileName)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.SAVED);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FILENAME, fileName);

      broadcaster.sendBroadcast(iBroadcast);
   }

   final void broadcastStatusChange(String fromUri, CacheItem.CacheState status)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.STATUS_CHANGE);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The state is sent as its enum name, so status must not be null.
      iBroadcast.putExtra(IntentExtras.EXTRA_STATUS, status.name());
      iBroadcast.putExtra(IntentExtras.EXTRA_FILE, fromUri);

      broadcaster.sendBroadcast(iBroadcast);
   }

   final void broadcastDownloading(String fromUri, String toPath)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.DOWNLOADING);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FROM_URI, fromUri);
      iBroadcast.putExtra(IntentExtras.EXTRA_TO_PATH, toPath);
      broadcaster.sendBroadcast(iBroadcast);
   }

   final void broadcastDownloaded(String fromUri, String toPath)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.DOWNLOADED);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FROM_URI, fromUri);
      iBroadcast.putExtra(IntentExtras.EXTRA_TO_PATH, toPath);
      broadcaster.sendBroadcast(iBroadcast);
   }

   /**
    * Sent when startDownload reuses a file already in the cache instead of downloading it.
    */
   private void broadcastAlreadyInCache(String fromUri, String toPath)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.ALREADY_IN_CACHE);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FROM_URI, fromUri);
      iBroadcast.putExtra(IntentExtras.EXTRA_TO_PATH, toPath);
      broadcaster.sendBroadcast(iBroadcast);
   }

   /**
    * Sent after a file deletion succeeds, from deleteCache's callback or from deleteListener.
    */
   final void broadcastDeleted(String fromUri, String toPath)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.DELETED);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FROM_URI, fromUri);
      iBroadcast.putExtra(IntentExtras.EXTRA_TO_PATH, toPath);
      broadcaster.sendBroadcast(iBroadcast);
   }

   final void broadcastLoaded(String fileName)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.LOADED);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FILENAME, fileName);
      broadcaster.sendBroadcast(iBroadcast);
   }

   /**
    * Used for both loader and saver cancellations, so listeners can tell them apart only by the
    * file name.
    */
   final void broadcastCancelled(String fileName)
   {
      Intent iBroadcast = new Intent();
      iBroadcast.setAction(BroadcastInfo.CANCELLED);
      iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      iBroadcast.putExtra(IntentExtras.EXTRA_FILENAME, fileName);
      broadcaster.sendBroadcast(iBroadcast);
   }

   /**
    * Actions of the local broadcasts this service sends to in-process listeners.
    */
   public class BroadcastInfo
   {
      public static final String SAVED = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.SAVED";
      public static final String LOADED = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.LOADED";
      public static final String DOWNLOADING = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.DOWNLOADING";
      public static final String DOWNLOADED = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.DOWNLOADED";
      public static final String ALREADY_IN_CACHE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.ALREADY_IN_CACHE";
      public static final String DELETED = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.DELETED";
      public static final String CANCELLED = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.CANCELLED";
      public static final String ERROR = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.ERROR";
      public static final String STATUS_CHANGE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.AudioCache.broadcast.STATUS_CHANGE";
   }

   /**
    * Extra keys shared with the downloader, loader, saver and updater services. EXTRA_FROM_URI and
    * EXTRA_FILENAME match the values in ServiceInfo.
    */
   public class IntentExtras
   {
      public static final String EXTRA_FROM_URI = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FROM_URI";
      public static final String EXTRA_STATUS = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.STATUS";
      public static final String EXTRA_TO_PATH = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.TO_PATH";
      public static final String EXTRA_PROGRESS_BYTES = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PROGRESS_BYTES";
      public static final String EXTRA_TOTAL_BYTES = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.TOTAL_BYTES";
      public static final String EXTRA_FILENAME = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FILENAME";
      public static final String EXTRA_FILE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.FILE";
      public static final String EXTRA_ERROR_MESSAGE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.ERROR_MESSAGE";
      public static final String EXTRA_ACCEPT_HEADER = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.ACCEPT_HEADER";
      public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME";
      public static final String EXTRA_TIMESTAMP = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.TIMESTAMP";
      public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.UNACCEPTABLE_MIME_TYPES";
      public static final String EXTRA_KEY = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.KEY";
      public static final String EXTRA_PATH = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.PATH";
      public static final String EXTRA_MERGE_AND_DELETE = "com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE";
   }

   //endregion

   //region Internal > SharedPreferences

   private static void markNotFound(Context context, String fileName)
   {
      // Null or empty names are ignored.
      if (fileName != null)
      {
         if (fileName.length() > 0)
         {
            // The preferences file is named after the class's simple name, "AudioCacheService",
            // and the key is "notfound_" plus the name, such as "notfound_old".
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null)
            {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null)
               {
                  editor.putBoolean("notfound" + "_" + fileName, true);
                  // apply stores the value in memory at once and writes it to disk in the
                  // background.
                  editor.apply();
               }
            }
         }
      }
   }

   /**
    * Reads the flag written by markNotFound, defaulting to false. fileName must not be null,
    * because its length is read without a check.
    */
   static boolean isNotFound(Context context, String fileName)
   {
      boolean result = false;
      if (fileName.length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
         if (prefs != null)
         {
            result = prefs.getBoolean("notfound" + "_" + fileName, false);
         }
      }
      return result;
   }

   //endregion

   // Fire an Intent that makes the saver get our AudioCacheMap and save it to disk.
   private void startSaver(String fileName, AudioCacheMap cache)
   {
      // Does nothing for an empty name, a null cache, or a name already being saved.
      if (fileName != null && fileName.length() > 0)
      {
         if (cache != null)
         {
            if (!fileName.equals(savingFileName))
            {
               // The saver picks the cache up from the static registry.
               Intent saverIntent = new Intent(this, AudioCacheSaver.class);
               // Registering replaces any map already stored under this name.
               registerCache(fileName, cache);

               saverIntent.putExtra(ServiceInfo.EXTRA_FILENAME, fileName);
               // Set before the saver starts, so a repeated request for the same name is skipped
               // until a result clears it.
               savingFileName = fileName;
               ContextCompat.startForegroundService(this, saverIntent);
            }
         }
      }
   }

   /**
    * Saves under currentFileName, so it does nothing while that name is empty.
    */
   private void saveIfChanged()
   {
      if (hasPendingChanges())
      {
         startSaver(currentFileName, currentCache);
      }
   }

   private boolean hasPendingChanges()
   {
      // Strictly later: a change stamped at 1000 ms with a save confirmed at 1500 ms gives false,
      // and a further change at 2000 ms gives true; equal times count as saved.
      return lastChangeTime > lastSaveTime;
   }
}
