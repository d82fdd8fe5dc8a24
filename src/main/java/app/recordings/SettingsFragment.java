/*
 * Shows the app's settings screen and keeps it in step with the shared AppState.settings object.
 * bindViews copies the stored values into switches, button bars and seek bars and registers this
 * fragment as their listener. onClick and the seek-bar callbacks then read the widgets back into
 * settings and save them. The download location is either an app-specific directory picked from a
 * dialog or a document tree granted through the system picker, and updateStorageLabel shows the
 * result. onResume and onPause swap the action-bar title and search item visibility through the
 * host listener and the shared AppState.menu.
 */
package app.recordings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.state.AppState;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.widget.ButtonBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Host activity, cast in onAttach and cleared in onDetach, so every use is guarded by a null
     * check.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Set in onCreateView. bindViews, onClick, onProgressChanged and updateStorageLabel all
     * dereference it, so they may only run once the view exists.
     */
    private View rootView = null;
    /**
     * Filled from the "param1" and "param2" arguments in onCreate; they stay null when the
     * fragment has no arguments.
     */
    private String firstArg;
    private String secondArg;

    /**
     * Singleton used here only for the success and failure sound ids; settings, soundPool and menu
     * are reached as static members of AppState.
     */
    private static final AppState appState = AppState.getInstance();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        // Values go into the arguments bundle rather than constructor fields, so they survive when
        // the framework re-creates the fragment.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-instantiates fragments through a public no-argument constructor, so this
     * one must stay.
     */
    public SettingsFragment()
    {
    }

    /**
     * Action-bar title and search-item visibility from before this screen opened, captured in
     * onCreateView and put back in onPause.
     */
    private String title = "";
    private boolean searchWasVisible = false;
    /**
     * Pushes the current settings into every widget and wires listeners. It is re-run after reset,
     * caption-style taps and seek-bar drags to redraw the screen from settings.
     */
    private void bindViews()
    {
        LinearLayout layout = rootView.findViewById(R.id.llQualSec);
        // The quality and resolution section is hidden for method index 0, the same case onClick
        // hides when tvMethodCopy is tapped.
        layout.setVisibility(AppState.settings.methodIndex == 0 ? View.GONE : View.VISIBLE);

        rootView.findViewById(R.id.tvStorageApp).setOnClickListener(this);
        rootView.findViewById(R.id.tvStorageSAF).setOnClickListener(this);
        rootView.findViewById(R.id.swDemoMode).setOnClickListener(this);
        rootView.findViewById(R.id.swSoundOnDownload).setOnClickListener(this);
        rootView.findViewById(R.id.swSoundOnFailure).setOnClickListener(this);
        rootView.findViewById(R.id.swComSkipWatching).setOnClickListener(this);
        rootView.findViewById(R.id.swComSkipDownloads).setOnClickListener(this);
        rootView.findViewById(R.id.swExtPlayerAC3).setOnClickListener(this);
        rootView.findViewById(R.id.swExtPlayerAAC).setOnClickListener(this);
        rootView.findViewById(R.id.butReset).setOnClickListener(this);
        rootView.findViewById(R.id.butGetExtPlayer).setOnClickListener(this);
        
        rootView.findViewById(R.id.tvMethodCopy).setOnClickListener(this);
        rootView.findViewById(R.id.tvMethodTranscode).setOnClickListener(this);
        ((ButtonBar) rootView.findViewById(R.id.bbTranscodeBar)).setSelectedIndex(AppState.settings.methodIndex);

        rootView.findViewById(R.id.tvQualLow).setOnClickListener(this);
        rootView.findViewById(R.id.tvQualGood).setOnClickListener(this);
        rootView.findViewById(R.id.tvQualGreat).setOnClickListener(this);
        rootView.findViewById(R.id.tvQualBest).setOnClickListener(this);
        ((ButtonBar) rootView.findViewById(R.id.bbQualBar)).setSelectedIndex(AppState.settings.qualityIndex);

        rootView.findViewById(R.id.tvRes360p).setOnClickListener(this);
        rootView.findViewById(R.id.tvRes540p).setOnClickListener(this);
        rootView.findViewById(R.id.tvRes720p).setOnClickListener(this);
        rootView.findViewById(R.id.tvRes1080p).setOnClickListener(this);
        ((ButtonBar) rootView.findViewById(R.id.bbResBar)).setSelectedIndex(AppState.settings.resolutionIndex);

        rootView.findViewById(R.id.tvStorageApp).setOnClickListener(this);
        rootView.findViewById(R.id.tvStorageSAF).setOnClickListener(this);
        ((ButtonBar) rootView.findViewById(R.id.bbStorageBar)).setSelectedIndex(0);

        rootView.findViewById(R.id.tvBubbleUnwatched).setOnClickListener(this);
        rootView.findViewById(R.id.tvBubbleRecorded).setOnClickListener(this);
        rootView.findViewById(R.id.tvBubbleNone).setOnClickListener(this);
        ((ButtonBar) rootView.findViewById(R.id.bbUpperBubble)).setSelectedIndex(AppState.settings.upperBubble);

        ((SeekBar) rootView.findViewById(R.id.sbCCSize)).setOnSeekBarChangeListener(this);
        ((SeekBar) rootView.findViewById(R.id.sbCCBackground)).setOnSeekBarChangeListener(this);

        rootView.findViewById(R.id.flCCStyleWhite).setOnClickListener(this);
        rootView.findViewById(R.id.flCCStyleBlack).setOnClickListener(this);
        rootView.findViewById(R.id.flCCStyleYellow).setOnClickListener(this);

        ((SeekBar) rootView.findViewById(R.id.sbCCSize)).setProgress(AppState.settings.ccSize);
        ((SeekBar) rootView.findViewById(R.id.sbCCBackground)).setProgress(AppState.settings.ccBackground);

        // Caption previews scale linearly with the size bar: progress 0 gives 0.5, progress 100
        // gives 1.0, progress 50 gives 0.75.
        int prog = ((SeekBar) rootView.findViewById(R.id.sbCCSize)).getProgress();
        rootView.findViewById(R.id.tvCCStyleWhite).setScaleX(.5f + (prog / 200f));
        rootView.findViewById(R.id.tvCCStyleBlack).setScaleX(.5f + (prog / 200f));
        rootView.findViewById(R.id.tvCCStyleYellow).setScaleX(.5f + (prog / 200f));
        rootView.findViewById(R.id.tvCCStyleWhite).setScaleY(.5f + (prog / 200f));
        rootView.findViewById(R.id.tvCCStyleBlack).setScaleY(.5f + (prog / 200f));
        rootView.findViewById(R.id.tvCCStyleYellow).setScaleY(.5f + (prog / 200f));

        // The background bar's progress is passed unchanged as the drawable alpha, so 0 gives a
        // transparent background and higher values a more opaque one, up to 255.
        prog = ((SeekBar) rootView.findViewById(R.id.sbCCBackground)).getProgress();
        rootView.findViewById(R.id.tvCCStyleWhite).getBackground().setAlpha(prog);
        rootView.findViewById(R.id.tvCCStyleBlack).getBackground().setAlpha(prog);
        rootView.findViewById(R.id.tvCCStyleYellow).getBackground().setAlpha(prog);

        // Exactly one of the three style frames is outlined when ccStyleIndex is 0, 1 or 2; any
        // other value leaves all three unhighlighted.
        if (AppState.settings.ccStyleIndex == 0)
            rootView.findViewById(R.id.flCCStyleWhite).setBackgroundResource(R.drawable.background_rounded_outline_highlight);
        else
            rootView.findViewById(R.id.flCCStyleWhite).setBackgroundResource(R.drawable.background_rounded_outline_none);
        if (AppState.settings.ccStyleIndex == 1)
            rootView.findViewById(R.id.flCCStyleBlack).setBackgroundResource(R.drawable.background_rounded_outline_highlight);
        else
            rootView.findViewById(R.id.flCCStyleBlack).setBackgroundResource(R.drawable.background_rounded_outline_none);
        if (AppState.settings.ccStyleIndex == 2)
            rootView.findViewById(R.id.flCCStyleYellow).setBackgroundResource(R.drawable.background_rounded_outline_highlight);
        else
            rootView.findViewById(R.id.flCCStyleYellow).setBackgroundResource(R.drawable.background_rounded_outline_none);

        ((Switch) rootView.findViewById(R.id.swDemoMode)).setChecked(AppState.settings.demoMode);
        ((Switch) rootView.findViewById(R.id.swComSkipDownloads)).setChecked(AppState.settings.comSkipDownload);
        ((Switch) rootView.findViewById(R.id.swComSkipWatching)).setChecked(AppState.settings.comSkipWatching);
        ((Switch) rootView.findViewById(R.id.swSoundOnDownload)).setChecked(AppState.settings.soundOnDownload);
        ((Switch) rootView.findViewById(R.id.swSoundOnFailure)).setChecked(AppState.settings.soundOnFailure);
        ((Switch) rootView.findViewById(R.id.swExtPlayerAC3)).setChecked(AppState.settings.externalPlayerForSurround);
        ((Switch) rootView.findViewById(R.id.swExtPlayerAAC)).setChecked(AppState.settings.externalPlayerForStereo);
        // Runs last because it may change the storage bar to index 1 for a content URI, overriding
        // the 0 set above.
        updateStorageLabel();
    }


    /**
     * Result of the folder picker started in onClick with request code 123. A cancelled pick or a
     * missing intent leaves the stored path unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 123 && resultCode == Activity.RESULT_OK && resultData != null) {
            Uri treeUri = resultData.getData();

            // Taking a persistable grant keeps read and write access to the chosen tree after the
            // app restarts, which is why only the URI string needs storing.
            getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            AppState.settings.path = treeUri.toString();
            AppState.settings.save();
            updateStorageLabel();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement the listener. Otherwise attaching fails at once with a
        // RuntimeException rather than later on a null listener.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments both fields are left null.
        if (getArguments() == null)
            return;
        firstArg = getArguments().getString("param1");
        secondArg = getArguments().getString("param2");
    }

    // chooses transcoding defaults from the free space on removable storage
    public static void configureDefaults(Context context)
    {
        List<String> items = new ArrayList<String>();
        double[] spaces = new double[1];
        // One entry per app-specific external directory, one for each storage volume.
        File[] dirs = context.getExternalFilesDirs("");
        double removableSpace = 0, internalSpace = 0;
        for (int ii = 0; ii < dirs.length; ii++)
        {
            try
            {
                File dir = dirs[ii];
                // Usable bytes are converted to GiB: for example 5368709120 bytes gives 5.0.
                spaces[0] = dir.getUsableSpace() / 1024.0 / 1024.0 / 1024.0;
                boolean removable = Environment.isExternalStorageRemovable(dir);
                // Removable and built-in volumes are tracked apart, so removableSpace only ever
                // holds the largest removable volume and stays 0 when none is mounted.
                if (removable)
                {
                    if (spaces[0] > removableSpace)
                        removableSpace = spaces[0];
                }
                else if (spaces[0] > internalSpace)
                    internalSpace = spaces[0];
            }
            catch (Exception ex)
            {
                // A directory that throws is logged and skipped, so it counts as zero space.
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        if (removableSpace > internalSpace)
        {
        }
        else if (removableSpace == internalSpace)
        {
        }

        // Worked case: 7.3 GB removable gives method 1, resolution 2, quality 2; 1.5 GB (or no
        // removable volume) gives method 1 with both indexes at 0.
        if (removableSpace >= 10)
        {
            AppState.settings.methodIndex = 0;
            AppState.settings.resolutionIndex = 2;
            AppState.settings.qualityIndex = 2;
        }
        else if (removableSpace >= 6)
        {
            AppState.settings.methodIndex = 1;
            AppState.settings.resolutionIndex = 2;
            AppState.settings.qualityIndex = 2;
        }
        else if (removableSpace >= 2)
        {
            AppState.settings.methodIndex = 1;
            AppState.settings.resolutionIndex = 1;
            AppState.settings.qualityIndex = 1;
        }
        else
        {
            AppState.settings.methodIndex = 1;
            AppState.settings.resolutionIndex = 0;
            AppState.settings.qualityIndex = 0;
        }
        // Below Android O the space-based choice is discarded and method 0 with indexes 2 is
        // always used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            AppState.settings.methodIndex = 0;
            AppState.settings.resolutionIndex = 2;
            AppState.settings.qualityIndex = 2;
        }
        // Persisted immediately, so callers such as onCreateView and reset only need to rebind the
        // views.
        AppState.settings.save();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Settings are reloaded from storage each time the view is built, so the widgets reflect
        // the last saved values.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        AppState.settings.load();
        // An index of -1 marks settings that were never configured, so defaults are computed only
        // then or after a reset.
        if (AppState.settings.methodIndex == -1 || AppState.settings.qualityIndex == -1 || AppState.settings.resolutionIndex == -1)
            configureDefaults(getContext());

        // The title is captured only while empty. Because onResume later sets "Settings", a
        // re-created view must not overwrite the original title that onPause restores.
        if (mListener != null && title.length() == 0)
            title = mListener.getActionBarTitle();
        if (AppState.menu != null)
        {
            MenuItem searchItem = AppState.menu.findItem(R.id.action_search);
            AppState.menu.findItem(R.id.action_search);
            if (searchItem != null)
                searchWasVisible = searchItem.isVisible();
        }

        // hide transcode method if below android O
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            ((TextView) rootView.findViewById(R.id.tvMethodTranscode)).setVisibility(View.GONE);
            // These forced values are not saved here. They reach storage on the next click, which
            // saves all settings.
            AppState.settings.methodIndex = 0;
            AppState.settings.resolutionIndex = 2;
            AppState.settings.qualityIndex = 2;
        }
        
        // Must follow the forced values above so the bars show them.
        bindViews();
        return rootView;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view)
    {
        // Each case handles its own side effect. The code after the switch then copies every
        // widget back into settings for all clicks alike.
        switch (view.getId())
        {
            case R.id.swSoundOnDownload:
                if (((Switch) view).isChecked())
                {
                    // Preview volume follows the notification stream: a current volume of 7 on a
                    // maximum of 15 plays both channels at about 0.47.
                    AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    float curVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                    float leftVolume = curVolume / maxVolume;
                    float rightVolume = curVolume / maxVolume;
                    // Priority 0, loop 0 (play once) and rate 1.0 (normal speed).
                    AppState.soundPool.play(appState.successSoundId, leftVolume, rightVolume, 0, 0, 1.0F);
                }
                break;
            case R.id.swSoundOnFailure:
                if (((Switch) view).isChecked())
                {
                    AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    float curVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                    float leftVolume = curVolume / maxVolume;
                    float rightVolume = curVolume / maxVolume;
                    AppState.soundPool.play(appState.failSoundId, leftVolume, rightVolume, 0, 0, 1.0F);
                }
                break;
            case R.id.butReset:
                // Recomputes the defaults and saves them, then rebinds so the bars show them
                // before the write-back below reads them again.
                configureDefaults(getContext());
                bindViews();
                break;
            case R.id.tvQualLow:
            case R.id.tvQualGood:
            case R.id.tvQualGreat:
            case R.id.tvQualBest:
                ((ButtonBar) view.getParent()).setSelectedId(view.getId());
                break;
            case R.id.tvMethodTranscode:
            case R.id.tvMethodCopy:
                ((ButtonBar) view.getParent()).setSelectedId(view.getId());
                // Shows the quality and resolution section only for transcoding, matching the rule
                // in bindViews.
                rootView.findViewById(R.id.llQualSec).setVisibility(view.getId() == R.id.tvMethodCopy ? View.GONE : View.VISIBLE);
                break;
            case R.id.tvRes360p:
            case R.id.tvRes540p:
            case R.id.tvRes720p:
            case R.id.tvRes1080p:
                ((ButtonBar) view.getParent()).setSelectedId(view.getId());
                break;
            case R.id.tvBubbleNone:
            case R.id.tvBubbleUnwatched:
            case R.id.tvBubbleRecorded:
                ((ButtonBar) view.getParent()).setSelectedId(view.getId());
                break;
            case R.id.tvStorageSAF:
            {
                // Opens the system document-tree picker; the chosen tree arrives in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // 123 is the request code that onActivityResult checks for.
                startActivityForResult(intent, 123);
                break;
            }
            case R.id.tvStorageApp:
                // Lists the app-specific directories; the choice is stored as a plain file path.
                showStorageDirectoryDialog();
                break;
            case R.id.flCCStyleWhite:
                // The style is set first, then bindViews redraws the outline so the tapped frame
                // is highlighted.
                AppState.settings.ccStyleIndex = 0;
                bindViews();
                break;
            case R.id.flCCStyleBlack:
                AppState.settings.ccStyleIndex = 1;
                bindViews();
                break;
            case R.id.flCCStyleYellow:
                AppState.settings.ccStyleIndex = 2;
                bindViews();
                break;
            case R.id.butGetExtPlayer:
                // Opens the store listing through the market: URI scheme.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc")));
                break;
        }
        // Every click writes the state of all widgets back into settings, so settings always
        // mirror the screen whichever control was touched.
        AppState.settings.demoMode = ((Switch) rootView.findViewById(R.id.swDemoMode)).isChecked();
        AppState.settings.wakelock = ((Switch) rootView.findViewById(R.id.swWakelock)).isChecked();
        AppState.settings.methodIndex = ((ButtonBar) rootView.findViewById(R.id.bbTranscodeBar)).getSelectedIndex();
        AppState.settings.resolutionIndex = ((ButtonBar) rootView.findViewById(R.id.bbResBar)).getSelectedIndex();
        AppState.settings.qualityIndex = ((ButtonBar) rootView.findViewById(R.id.bbQualBar)).getSelectedIndex();
        AppState.settings.upperBubble = ((ButtonBar) rootView.findViewById(R.id.bbUpperBubble)).getSelectedIndex();
        AppState.settings.soundOnDownload = ((Switch) rootView.findViewById(R.id.swSoundOnDownload)).isChecked();
        AppState.settings.soundOnFailure = ((Switch) rootView.findViewById(R.id.swSoundOnFailure)).isChecked();
        AppState.settings.comSkipDownload = ((Switch) rootView.findViewById(R.id.swComSkipDownloads)).isChecked();
        AppState.settings.comSkipWatching = ((Switch) rootView.findViewById(R.id.swComSkipWatching)).isChecked();
        AppState.settings.externalPlayerForSurround = ((Switch) rootView.findViewById(R.id.swExtPlayerAC3)).isChecked();
        AppState.settings.externalPlayerForStereo = ((Switch) rootView.findViewById(R.id.swExtPlayerAAC)).isChecked();
        // Saved on every click, so no separate save happens when leaving the screen.
        AppState.settings.save();
        try
        {
            // Refreshes the recordings list so it reflects the new settings. Any exception, such
            // as a host without that list, is ignored.
            RecyclerView recordingsRecycler = getActivity().findViewById(R.id.recordings_recycler_view);
            recordingsRecycler.getAdapter().notifyDataSetChanged();
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Changes made in code, such as setProgress in bindViews, report fromUser false. This
        // guard stops bindViews from triggering itself.
        if (fromUser)
        {
            // Both bars are read rather than using the progress argument, so one handler serves
            // both seek bars.
            AppState.settings.ccSize = ((SeekBar) rootView.findViewById(R.id.sbCCSize)).getProgress();
            AppState.settings.ccBackground = ((SeekBar) rootView.findViewById(R.id.sbCCBackground)).getProgress();
            bindViews();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Saving waits until the drag ends, so disk writes do not repeat on every progress step.
        AppState.settings.save();
    }

    /**
     * Must be implemented by the host activity so this fragment can set and read its action-bar
     * title.
     */
    public interface OnFragmentInteractionListener
    {
        void setTitle(String title);
        String getActionBarTitle();
    }

    @Override
    public void onPause()
    {
        // Puts back the title and search visibility captured in onCreateView.
        if (mListener != null)
            mListener.setTitle(title);
        if (AppState.menu != null)
        {
            MenuItem searchItem = AppState.menu.findItem(R.id.action_search);
            AppState.menu.findItem(R.id.action_search);
            if (searchItem != null)
                searchItem.setVisible(searchWasVisible);
        }
        // Redraws the airings list, if the host has one, so it reflects changed settings. A failed
        // cast or missing adapter is only printed.
        RecyclerView airingsRecycler = getActivity().findViewById(R.id.airings_recycler_view);
        if (airingsRecycler != null)
        {
            try
            {
                AiringsFragment.AiringsAdapter adapter = (AiringsFragment.AiringsAdapter) airingsRecycler.getAdapter();
                adapter.notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // super.onPause runs last, after the host's title and menu have been restored.
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // While this screen is shown the title reads "Settings" and the search item is hidden.
        if (mListener != null)
            mListener.setTitle("Settings");
        if (AppState.menu != null)
        {
            // Any open menu is closed before the search item is hidden.
            AppState.menu.close();
            MenuItem searchItem = AppState.menu.findItem(R.id.action_search);
            AppState.menu.findItem(R.id.action_search);
            if (searchItem != null)
                searchItem.setVisible(false);
        }
        super.onResume();
    }

    /**
     * Shows the stored location in tvDownloadDir and selects the matching storage bar index: 1 for
     * a content URI, 0 for a file path or for nothing chosen.
     */
    public void updateStorageLabel()
    {
        String path = AppState.settings.path;
        boolean isUri = AppState.isContentUri(path);
        // An empty path means no location has been chosen yet.
        if (path.equals(""))
        {
            ((ButtonBar) rootView.findViewById(R.id.bbStorageBar)).setSelectedIndex(0);
            path = "(none selected)";
        }
        else
        {
            try
            {
                if (isUri)
                {
                    // Content URIs are stored encoded, so they are decoded for display.
                    path = "Selected:\n" + Uri.decode(path);
                    ((ButtonBar) rootView.findViewById(R.id.bbStorageBar)).setSelectedIndex(1);
                }
                else
                {
                    File dir = new File(path);
                    // Example label: a non-removable directory with 12.34 GiB free shows "Internal
                    // Storage (12.3 GB free)" followed by the path.
                    double space = dir.getUsableSpace() / 1024.0 / 1024.0 / 1024.0;
                    boolean removable = Environment.isExternalStorageRemovable(dir);
                    if (removable)
                        path = "Removable Storage (" + String.format("%.1f", space) + " GB free)\n\n" + path;
                    else
                        path = "Internal Storage (" + String.format("%.1f", space) + " GB free)\n\n" + path;
                    ((ButtonBar) rootView.findViewById(R.id.bbStorageBar)).setSelectedIndex(0);
                }
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // A path whose space or removability cannot be read is cleared and saved. The
                // transcoding defaults are also recomputed, which overwrites the method,
                // resolution and quality choices.
                AppState.settings.path = "";
                AppState.settings.save();
                ((ButtonBar) rootView.findViewById(R.id.bbStorageBar)).setSelectedIndex(0);
                path = "(none selected)";
                configureDefaults(getContext());
            }
        }
        TextView tv = rootView.findViewById(R.id.tvDownloadDir);
        tv.setText(path);
    }
    
    /**
     * Builds one labelled entry per app-specific storage directory and stores the chosen
     * directory's absolute path.
     */
    public void showStorageDirectoryDialog()
    {
        List<String> items = new ArrayList<String>();
        final List<File> listed = new ArrayList<File>();
        final double[] spaces = new double[1];
        final File[] dirs = getContext().getExternalFilesDirs("");
        for (int ii = 0; ii < dirs.length; ii++)
        {
            try
            {
                File dir = dirs[ii];
                spaces[0] = dir.getUsableSpace() / 1024.0 / 1024.0 / 1024.0;
                boolean removable = Environment.isExternalStorageRemovable(dir);
                if (removable)
                    items.add("Removable Storage (" + String.format("%.1f", spaces[0]) + " GB free)");
                else
                    items.add("Internal Storage (" + String.format("%.1f", spaces[0]) + " GB free)");
                // Added only after its label succeeds, so labels and directories keep matching
                // positions when an entry throws and is skipped.
                listed.add(dir);
            }
            catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        final String[] itemsArray = items.toArray(new String[items.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select download folder")
            .setItems(itemsArray, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Negative values are not item positions, so they are ignored.
                    if (which < 0)
                        return;
                    // The chosen index is looked up among the volumes listed, not all of dirs.
                    AppState.settings.path = listed.get(which).getAbsolutePath();
                    AppState.settings.save();
                    // The label refreshes at once and the storage bar returns to index 0 for a
                    // file path.
                    updateStorageLabel();
                }
            });
        builder.create();
        builder.show();
    }
}
