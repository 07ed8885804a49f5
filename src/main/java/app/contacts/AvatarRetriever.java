/*
 * Loads contact avatar bitmaps on a background looper and applies them to image views on a handler
 * thread the caller chooses. requestAvatar cancels any earlier task for the same contact key,
 * records the new task in avatarTasks and posts it to workerHandler. The task looks up the
 * contact, asks ContactsPresenter for the photo and hands the result to postAvatar, either at once
 * or later through onBitmapLoaded. postAvatar runs setAvatar directly when already on the callback
 * handler's thread and otherwise posts it there, where cancelled tasks and finishing activities
 * are skipped. After shutdown quits the worker looper, further requests throw.
 */
package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import app.util3.BitmapLoadCallbacks;
import app.util3.LooperHolder;

import com.jalvatra.contacts.Contact;

import app.util.AppUtils;

import java.util.HashMap;

import common.util.log.Logger;

public class AvatarRetriever {

  /**
   * Holds the latest task per contact key, so requestAvatar can cancel the previous one and a
   * stale fetch that finishes later is dropped by the isActive check in setAvatar.
   */
  public final HashMap<String, AvatarTask> avatarTasks = new HashMap();
  /**
   * shutdown sets this to null, and requestAvatar uses null to detect a retriever that has been
   * shut down.
   */
  public Handler workerHandler = new Handler(new LooperHolder().getLooper());

  public static abstract class AvatarTask implements Runnable, BitmapLoadCallbacks.Callback {
    public String contactKey;
    public boolean active = true;
    public Activity activity;
    public Handler callbackHandler;

    public AvatarTask(String contactKey, Activity activity, Handler callbackHandler) {
      this.contactKey = contactKey;
      this.activity = activity;
      this.callbackHandler = callbackHandler;
    }

    /**
     * Synchronized together with cancel, so a flag cleared on the requesting thread is seen on the
     * callback thread.
     */
    public synchronized boolean isActive() {
      return this.active;
    }

    public void fetchAvatar() {
      Logger.ErrorLogger.verbose(String.format("ContactAvatarRetriever retrieving avatar for: %s", new Object[]{this.contactKey}));
      Contact contact = StringUtil.provider.getContactByNumber(this.contactKey, false);
      // A contact that is not found or has a negative id ends the task without touching the view.
      if ((contact != null) && contact.id >= 0) {
        Logger.ErrorLogger.verbose(String.format("ContactAvatarRetriever retrieving avatar for: %s", new Object[]{contact}));
        // The returned bitmap, possibly null, is posted right away, and this task is also passed
        // as the callback for a later onBitmapLoaded, so the view can be set twice.
        Bitmap bitmap = ContactsPresenter.getInstance().loadPhoto(contact, this);
        Logger.ErrorLogger.verbose(String.format("ContactAvatarRetriever retrieving avatar for: %s - using cached image", new Object[]{this.contactKey}));
        postAvatar(bitmap);
      }
    }

    /**
     * Equality and hash use only contactKey, so two tasks for the same contact compare equal as
     * set or map entries.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof AvatarTask)) {
        return false;
      }
      if (obj == this) {
        return true;
      }
      AvatarTask other = (AvatarTask) obj;
      return other.contactKey.equals(this.contactKey);
    }

    @Override
    public int hashCode() {
      return this.contactKey.hashCode();
    }

    @Override
    public void run() {
      try {
        fetchAvatar();
      } catch (Exception e) {
        Logger.ErrorLogger.error("ContactAvatarRetriever error loading avatar: " + e);
      }
    }

    @Override
    public void onBitmapLoaded(Object imageKey, Bitmap bitmap) {
      Contact contact = (Contact) imageKey;
      Logger.ErrorLogger.verbose(String.format("ContactAvatarRetriever avatar retrieving finished for: %s - image available: %b", new Object[]{this.contactKey, Boolean.valueOf(bitmap != null)}));
      postAvatar(bitmap);
    }

    // Delivers the bitmap on the callback handler's thread
    public final void postAvatar(final Bitmap bitmap) {
      // Checking the looper's thread against the current one avoids a needless post when the call
      // already runs on the callback thread.
      if (this.callbackHandler.getLooper().getThread().equals(Thread.currentThread())) {
        setAvatar(bitmap);
      } else {
        this.callbackHandler.post(new Runnable() {
          public void run() {
            AvatarTask.this.setAvatar(bitmap);
          }
        });
      }
    }

    public final void setAvatar(Bitmap bitmap) {
      try {
        if (!isActive()) {
          Logger.ErrorLogger.error("ContactAvatarRetriever avatar setting skipped, invalid");
          return;
        }
        if ((this.activity != null) && (this.activity.isFinishing())) {
          Logger.ErrorLogger.verbose(String.format("ContactAvatarRetriever setting avatar for: %s - activity no longer valid", new Object[]{this.contactKey}));
          return;
        }
        Logger.ErrorLogger.info("ContactAvatarRetriever setting avatar for: " + this.contactKey);
        // requestAvatar only creates ViewRetriever tasks, which carry the target ImageView.
        ViewRetriever viewRetriever = (ViewRetriever) this;
        AppUtils.createAvatarShape().applyBitmap(viewRetriever.imageView, bitmap);
      } catch (Exception e) {
        Logger.ErrorLogger.error(String.format("ContactAvatarRetriever error setting avatar for uri:%s e:%s", new Object[]{this.contactKey, e}));
      }
    }

    public synchronized void cancel() {
      this.active = false;
    }
  }

  public class ViewRetriever extends AvatarTask {
    public ImageView imageView;

    public ViewRetriever(String contactUri, Activity activity, Handler callbackHandler, ImageView imageView) {
      super(contactUri, activity, callbackHandler);
      this.imageView = imageView;
    }
  }

  public static abstract interface AvatarListener {
  }

  public synchronized void requestAvatar(String contactKey, AvatarListener listener, ImageView imageView, Activity activity,  Handler callbackHandler) {
    if (this.workerHandler == null) {
      throw new IllegalStateException("Already destroyed");
    }
    AvatarTask task = this.avatarTasks.get(contactKey);
    if (task != null) {
      task.cancel();
    }
    // A new task is always created, even for a repeated key. The old one is only cancelled, not
    // removed from the worker queue, so it may still run, but its result is dropped in setAvatar.
    task = new ViewRetriever(contactKey, activity, callbackHandler, imageView);
    this.avatarTasks.put(contactKey, task);
    this.workerHandler.post(task);
  }

  public synchronized void shutdown(){
    if (this.workerHandler != null) {
      // Quitting the looper discards messages not yet run, so pending tasks never fetch.
      this.workerHandler.getLooper().quit();
      this.workerHandler = null;
    }
  }
}
