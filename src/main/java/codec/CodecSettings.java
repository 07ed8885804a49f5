/*
 * Reads per-profile codec preferences and returns all Codec values sorted by ascending priority.
 * The preference file name includes the active profile from ProfileStore. Each stored integer
 * overwrites the matching enum constant's priority and enabled flag, so the loaded settings stay
 * in those shared enum fields.
 */
package codec;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui.profiles.ProfileStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import unique.packagename.codec.Codec;

public class CodecSettings {

  public List<Codec> codecs;
  public ProfileStore userKeyProvider = new ProfileStore();

  public final String getPrefsName(Context context) {
    return "codec_pref_" + userKeyProvider.getActiveProfile(context);
  }

  public List<Codec> loadCodecs(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
    Map<String, ?> prefsMap = prefs.getAll();
    if ((prefsMap != null) && (!prefsMap.isEmpty())) {
      for (Codec codec : Codec.values()) {
        if (prefs.contains(codec.name())) {
          // A negative stored priority marks a disabled codec
          int priority = prefs.getInt(codec.name(), 0);
          if (priority >= 0) {
            codec.mPriority = priority;
            codec.mIsEnable = true;
          } else {
            // For example, a stored -3 gives priority 3 with the codec disabled, and a stored 0
            // gives priority 0 with it enabled.
            codec.mPriority = Math.abs(priority);
            codec.mIsEnable = false;
          }
        }
      }
    }

    // Codecs with no stored entry, or all of them when the file is empty, keep their current
    // fields.
    codecs = Arrays.asList(Codec.values());
    Collections.sort(codecs, new PriorityComparator());
    return codecs;
  }

  public static class PriorityComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
      Codec codec1 = (Codec)o1;
      Codec codec2 = (Codec)o2;

      return codec1.mPriority - codec2.mPriority;
    }
  }
}
