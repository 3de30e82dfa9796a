/*
 * Shows music settings in a bottom sheet dialog whose inflated layout hosts a nested preference
 * fragment. On first creation the dialog fragment adds MusicPreferenceFragment, passing its own
 * arguments, into the setting_content_mn container. The preference fragment inflates its screen
 * from XML. Once its view exists, it replaces titles and summaries with strings from StringLoader
 * and sets checked states from the default shared preferences.
 */
package com.velsavia.freemusidownapp.music;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsavia.freemusidownapp.R;

public class MusicSettingsDialogFragment extends android.support.v7.app.AppCompatDialogFragment {
  @Override
  public View onCreateView(
          final LayoutInflater inflater, final ViewGroup container, final Bundle state) {
      return inflater.inflate(R.layout.fragment_popup_musicsettings, container, false);
  }

  @Override
  public void onActivityCreated(final Bundle state) {
    super.onActivityCreated(state);
    // This runs only on first creation: after recreation the child fragment manager restores the
    // earlier preference fragment, and adding another would stack a duplicate in the container.
    if (state == null) {
      getChildFragmentManager()
              .beginTransaction()
              .add(
                      R.id.setting_content_mn,
                      android.support.v4.app.Fragment.instantiate(
                              getActivity(), MusicSettingsDialogFragment.MusicPreferenceFragment.class.getName(), getArguments()))
              .commit();
    }
  }

  @Override
  public Dialog onCreateDialog(final Bundle state) {
    // Supplying the custom dialog is what applies the width rule below; the fragment's theme is
    // passed through.
    return new WidthBottomSheetDialog(getActivity(), getTheme());
  }

  /**
   * allows BottomSheet width to be set to bottom_sheet_width in dimens. if it's not positive, the
   * sheet matches the parent width.
   */
  static class WidthBottomSheetDialog extends android.support.design.widget.BottomSheetDialog {
    public WidthBottomSheetDialog(final Context context, final int theme) {
      super(context, theme);
    }

    @Override
    protected void onCreate(final Bundle state) {
      super.onCreate(state);
      int width = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
      // Example: a dimension resolving to 480 gives a 480-pixel-wide window, while 0 or less gives
      // full width; height always matches the parent.
      getWindow().setLayout(width <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width,
              ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  public static class MusicPreferenceFragment extends android.support.v7.preference.PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(final Bundle state, final String key) {
      // loads the preference screen from xml
      addPreferencesFromResource(R.xml.preferences_musi);
    }

    @Override
    public void onViewCreated(final View view, final Bundle state) {
      super.onViewCreated(view, state);
      // Each two-state preference gets its title, summary and stored checked state; only the
      // contribute switch defaults to on when nothing is stored.
      bindTwoStatePreference(
              R.string.settings_tag_key,
              StringLoader.getDecodedString(getContext(), R.string.settings_tag_title),
              StringLoader.getDecodedString(getContext(), R.string.settings_tag_summary),
              false);
      bindTwoStatePreference(
              R.string.settings_thumb_key,
              StringLoader.getDecodedString(getContext(), R.string.settings_thumb_title),
              StringLoader.getDecodedString(getContext(), R.string.settings_thumb_summary),
              false);
      bindTwoStatePreference(
              R.string.settings_clear_key,
              StringLoader.getDecodedString(getContext(), R.string.settings_clear_title),
              StringLoader.getDecodedString(getContext(), R.string.settings_clear_summary),
              false);
      bindTwoStatePreference(
              R.string.settings_contribute_key,
              StringLoader.getDecodedString(getContext(), R.string.settings_contribute_title),
              StringLoader.getDecodedString(getContext(), R.string.settings_contribute_summary),
              true);

      // Category headers only take a title, so they use the simpler binder.
      bindPreferenceTitle(
              R.string.category_download_settings_key,
              StringLoader.getDecodedString(getContext(), R.string.download_settings_title));
      bindPreferenceTitle(
              R.string.category_notification_settings_key,
              StringLoader.getDecodedString(getContext(), R.string.settings_notification_title));
      bindPreferenceTitle(
              R.string.settings_contribute_category_key,
              StringLoader.getDecodedString(getContext(), R.string.settings_contribute_category_title));

    }

      /**
       * Looks the preference up by the resource string for keyId, and does nothing if the screen
       * has no such key. Title and summary apply to any preference type. The checked state is set
       * only for two-state ones, using def when the shared preferences hold no value under that
       * key.
       */
      private void bindTwoStatePreference(
              final int keyId, String title, String summary, final boolean def) {
        String key = getString(keyId);
        Preference preference = findPreference(key);
      if (preference != null) {
        preference.setTitle(title);
        preference.setSummary(summary);
        if (preference instanceof TwoStatePreference) {
          ((TwoStatePreference) preference)
              .setChecked(
                  android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getContext())
                      .getBoolean(
                          StringLoader.getDecodedString(getContext(),keyId), def));
        }
      }
    }

    /**
     * Sets only the title; a key missing from the screen is ignored.
     */
    private void bindPreferenceTitle(final int keyId, String title) {
        String key = getString(keyId);
        Preference preference = findPreference(key);
      if (preference != null) {
        preference.setTitle(title);
      }
    }
  }
}
