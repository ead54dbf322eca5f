/*
 * Builds the info menu screen from a view binding and wires its five buttons: one shares a store
 * link through the system chooser, one opens the store page and records that the user went to
 * rate, one opens a privacy page in a viewer app, one opens the developer page, and one asks the
 * host MainActivity to hide the info screen. onCreateView must run before onViewCreated because
 * the listeners are attached to the binding it inflates. The nested Factory packs two optional
 * strings into the fragment's argument Bundle, and onCreate reads them back under the same keys.
 */
package com.cyravel.melopuzzlegames;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.drag.ConsentStore;

import com.cyravel.bestdogpuzzlegamesfree.R;

import databinding.MenuBinding;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MenuFragment extends Fragment {
    /**
     * Shared entry point for creating instances; the null argument only selects the public
     * constructor.
     */
    public static final Factory factory = new Factory(null);
    /**
     * The Factory writes and onCreate reads under these two keys, so both sides must keep using
     * the same constants.
     */
    private static final String param1Key = "param1";
    private static final String param2Key = "param2";
    private static final String menuFragmentTag = "MENU_FRAGMENT";
    
    private String mParam1;
    
    private String mParam2;
    /**
     * Assigned in onCreateView and used by onViewCreated and its click listeners; it is null
     * before the view is inflated.
     */
    private MenuBinding binding;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = MenuBinding.inflate(inflater, container, false );
        ConstraintLayout root = binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        binding.appNameText.setText(getString(R.string.app_name));
        binding.versionText.setText("v2.41");
        binding.shareButton.setOnClickListener(
                v -> {
                    // The share text is the app name, a space, the store base URL and then the
                    // package name.
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    final Activity activity = getActivity();
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.app_name) + ' ' + AppHelper.INSTANCE.getWebStoreBaseUrl() +
                                    (activity != null ? activity.getPackageName() : null));
                    // The chooser makes the user pick a target app each time instead of falling
                    // back to a remembered default.
                    startActivity(Intent.createChooser(shareIntent, "Share with"));
                });
        binding.rateButton.setOnClickListener(
                        v -> {
                            // getContext is null once the fragment is detached, and then both the
                            // store call and the flag write are skipped.
                            final Context con = MenuFragment.this.getContext();
                            if (con != null) {
                                AppHelper.INSTANCE.openStorePage(con, con.getPackageName());
                                // Stores true under the rate key in the settings file as soon as
                                // the store page has been requested, whether or not the user
                                // actually rates.
                                ConsentStore.INSTANCE.writeValue(con, ConsentStore.INSTANCE.settingsFile(), ConsentStore.INSTANCE.rateKey(), true);
                            }
                        });
        binding.privacyButton.setOnClickListener(
                v -> {
                    try {
                        final Uri intentUri = Uri.parse("https://apps.example/privacy-policy/");
                        final Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
                        final Activity activity = getActivity();
                        final PackageManager packageManager = activity != null ? activity.getPackageManager() : null;
                        // resolveActivity gives null when no installed app can show the page, and
                        // so does a missing activity, so both cases show the error toast instead
                        // of starting an activity that would throw.
                        final ComponentName handler = packageManager != null ? intent.resolveActivity(packageManager) : null;
                        if (handler != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        }
                    } catch (final Exception e) {
                        // Any exception from parsing or starting the activity shows the same toast
                        // and is reported to the crash log instead of crashing the app.
                        Toast.makeText(getContext(), getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
        binding.supportButton.setOnClickListener(
                v -> {
                    Context con = MenuFragment.this.getContext();
                    if (con != null) {
                        // Runs only while the fragment is attached to a context.
                        AppHelper.INSTANCE.openDeveloperPage(con);
                    }
                    
                });
        
        binding.menuButton.setOnClickListener(
                v -> {
                    final FragmentActivity host = getActivity();
                    // instanceof is false for null as well, so nothing happens when the fragment
                    // is detached or hosted by another activity.
                    if (host instanceof MainActivity) {
                        ((MainActivity) host).hideInfoFragment();
                    }
                });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getArguments() returns null both params are left null.
        if (getArguments() != null) {
            // requireArguments cannot throw here because getArguments was checked to be non-null
            // just above.
            mParam1 = requireArguments().getString(param1Key);
            mParam2 = requireArguments().getString(param2Key);
        }
    }
    
    /**
     * Creates fragments with their arguments already attached.
     */
    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public MenuFragment newInstance(String param1, String param2) {
            final MenuFragment fragment = new MenuFragment();
            final Bundle args = new Bundle();
            args.putString(MenuFragment.getParam1Key(), param1);
            args.putString(MenuFragment.getParam2Key(), param2);
            // The arguments go through setArguments rather than fields so that onCreate can read them back.
            fragment.setArguments(args);
            return fragment;
        }

        // Replaces each parameter whose bit is set in mask by its default value, null.
        public static MenuFragment newInstance$default(Factory factory, String param1, String param2, int mask, Object marker) {
            // For example, mask 2 calls newInstance(param1, null), and mask 3 passes null for
            // both.
            return factory.newInstance((mask & 1) != 0 ? null : param1, (mask & 2) != 0 ? null : param2);
        }
    }
    
    public static String getParam1Key() {
        return param1Key;
    }
    
    public static String getParam2Key() {
        return param2Key;
    }
}
