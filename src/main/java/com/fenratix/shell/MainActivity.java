/*
 * Hosts the app's web UI in a single WebView and builds the whole view tree in code: a root frame
 * padded for system bars, the WebView (under a return button when running as the second account),
 * and an error panel stacked over it. Every main-frame navigation and page start is checked with
 * NavigationPolicy.permits. Refused https links, new-window requests and downloads lead to a
 * dialog offering the browser instead. The second-account subclass changes the start URL, the
 * WebView data directory and the back behaviour through secondAccount(), which onCreate reads
 * before any WebView is created.
 */
package com.fenratix.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Thin WebView shell. Navigation outside the allowed scope is refused and
 * the user is offered to open the web version in a browser instead.
 */
public class MainActivity extends Activity {

    /**
     * Copied from the build config so that every policy check in this class passes the same
     * payroll-only flag.
     */
    private static final boolean PAYROLL_ONLY = BuildConfig.PAYROLL_ONLY;
    /** setDataDirectorySuffix may only be called once per process. */
    private static boolean secondaryStorageConfigured;

    /**
     * Created in onCreate, and null-checked in the back, stop and destroy handlers.
     */
    private WebView web;
    private LinearLayout error;
    /**
     * Kept so that only one browser dialog shows at a time, and so that onDestroy can dismiss it.
     */
    private AlertDialog browserNotice;

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Android 9 only permits this call before a WebView exists in the process.
        boolean secondAccount = secondAccount();
        // The second account needs its own WebView data directory, which the platform supports
        // only from Android 9, so on older devices this screen just closes.
        if (secondAccount) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                finish();
                return;
            }
            // The static flag outlives activity instances in the process, so a
            // SecondAccountActivity created later skips the call, which may happen only once.
            if (!secondaryStorageConfigured) {
                WebView.setDataDirectorySuffix("erp-second-account");
                secondaryStorageConfigured = true;
            }
        }
        // From Android 11 the window draws edge to edge, and the root pads itself by the bar,
        // cutout and keyboard insets so its children stay clear of them and shrink when the
        // keyboard opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new ColorDrawable(Color.rgb(16, 40, 32)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                android.graphics.Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        } else {
            // On older versions the framework applies the system-window padding instead.
            root.setFitsSystemWindows(true);
        }
        setContentView(root);
        // Asks for an inset pass now that the root is attached, so the listener sets the padding.
        root.requestApplyInsets();

        // Created only after the data-directory suffix has been set above.
        web = new WebView(this);
        if (secondAccount) {
            LinearLayout secondLayout = new LinearLayout(this);
            secondLayout.setOrientation(LinearLayout.VERTICAL);
            Button returnButton = new Button(this);
            returnButton.setText("Return to first account | الرجوع للحساب الأول");
            returnButton.setOnClickListener(view -> returnToPrimary());
            // The WebView below gets zero height with weight 1, so it fills whatever space the
            // button leaves.
            secondLayout.addView(returnButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            secondLayout.addView(web, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            root.addView(secondLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            root.addView(web, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Added after the WebView, the error panel sits on top of it in the frame. Retry reloads
        // the entry URL rather than the page that failed.
        error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(Color.WHITE);
        error.setPadding(24, 24, 24, 24);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("Could not open the page. Check your connection and try again.\n"
                + "تعذّر فتح الصفحة. تحقّق من الاتصال وحاول مرة تانية.");
        message.setTextColor(Color.BLACK);
        error.addView(message);
        Button retry = new Button(this);
        retry.setText("Try again | حاول مرة تانية");
        retry.setOnClickListener(view -> openEntry());
        error.addView(retry);
        Button browser = new Button(this);
        browser.setText("Open web version | افتح نسخة المتصفح");
        browser.setOnClickListener(view -> openBrowser());
        error.addView(browser);
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);          // إبقاء الجلسة بين فتحتين
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Enabled so that new-window requests reach onCreateWindow. That callback never creates a
        // window, because returning false refuses it, and only a user gesture brings up the
        // browser dialog.
        settings.setSupportMultipleWindows(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(
                    WebView source, boolean dialog, boolean userGesture, Message resultMsg) {
                if (userGesture) suggestBrowser();
                return false;
            }
        });
        // Nothing is ever downloaded in the app, and every download request only offers the
        // browser.
        web.setDownloadListener((url, userAgent, disposition, mimeType, contentLength)
                -> suggestBrowser());
        settings.setSafeBrowsingEnabled(true);        // Android 8+، on أصلاً لكن نؤكد
        WebView.setWebContentsDebuggingEnabled(false);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);                // الجلسة اللي التطبيق نفسه يزرعها
        cookies.setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame navigations are checked against the policy.
                if (!request.isForMainFrame()) return false;
                // Returning true cancels the load. Refused https links also offer the browser,
                // while refused links of other schemes are dropped silently.
                boolean allowed = NavigationPolicy.permits(request.getUrl().toString(), PAYROLL_ONLY);
                if (!allowed && "https".equalsIgnoreCase(request.getUrl().getScheme())) {
                    suggestBrowser();
                }
                return !allowed;
            }

            // A second check that also covers loads started with loadUrl, which skip
            // shouldOverrideUrlLoading. A refused URL is stopped and the error panel is shown.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (!NavigationPolicy.permits(url, PAYROLL_ONLY)) {
                    view.stopLoading();
                    showFailure();
                }
            }

            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError resourceError) {
                // Sub-resource failures are ignored, and only a failed main page swaps in the
                // error panel.
                if (request.isForMainFrame()) showFailure();
            }
        });

        // Does nothing for the second account or when the WebView lacks the needed features.
        SecondAccountHook.install(this, web);
        openEntry();
    }

    /**
     * Overridden by SecondAccountActivity, and onCreate, entryUrl, onBackPressed and
     * SecondAccountHook all branch on it.
     */
    protected boolean secondAccount() { return false; }

    private String entryUrl() {
        // The second account starts at the switch page. The primary starts at the policy's entry
        // URL, the same one that openBrowser sends to the browser.
        return secondAccount()
                ? "https://erp-staging.example/switch"
                : NavigationPolicy.entry(PAYROLL_ONLY);
    }

    private void openEntry() {
        error.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.loadUrl(entryUrl());
    }

    private void showFailure() {
        // INVISIBLE rather than GONE keeps the WebView laid out. onBackPressed treats any state
        // other than VISIBLE as the error panel showing.
        web.setVisibility(View.INVISIBLE);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Package-private so that SecondAccountHook can call it. It returns early while the activity
     * is going away, and also while the dialog is already up, so repeated refused links don't
     * stack dialogs.
     */
    final void suggestBrowser() {
        if (isFinishing() || isDestroyed()) return;
        if (browserNotice != null && browserNotice.isShowing()) return;
        browserNotice = new AlertDialog.Builder(this)
                .setTitle("Open web version | افتح نسخة المتصفح")
                .setMessage("For this action, open the web version and sign in there if needed. This app will stay open.\n"
                        + "للإجراء ده، افتح نسخة المتصفح وسجّل دخول لو مطلوب. التطبيق هيفضل مفتوح.")
                .setNegativeButton("Cancel | إلغاء", null)
                .setPositiveButton("Open | افتح", (dialog, which) -> openBrowser())
                .show();
    }

    /**
     * Always opens the entry URL rather than the refused link. CATEGORY_BROWSABLE limits handlers
     * to apps that accept browsable links, and a toast covers the case where no handler exists.
     */
    private void openBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(NavigationPolicy.entry(PAYROLL_ONLY)));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this,
                    "No browser available | مفيش متصفح متاح",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Brings the first-account screen back to the front. */
    private void returnToPrimary() {
        // REORDER_TO_FRONT brings an existing primary instance in the task forward instead of
        // stacking a new one, and this second-account instance stays alive behind it.
        Intent primary = new Intent(this, MainActivity.class);
        primary.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(primary);
    }

    @Override public void onBackPressed() {
        // In the second account, back always returns to the primary screen instead of walking the
        // page history.
        if (secondAccount()) {
            returnToPrimary();
        } else if (web != null && web.getVisibility() == View.VISIBLE && web.canGoBack()) {
            web.goBack();
        } else {
            // رجوع من الصفحة الرئيسية لا يقتل الجلسة؛ يخفي التطبيق فقط.
            moveTaskToBack(true);
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // Writes cookies to storage so the session survives if the process is killed in the
        // background.
        if (web != null) CookieManager.getInstance().flush();
    }

    @Override protected void onDestroy() {
        // Dismissing the dialog keeps its window from leaking when the activity ends while it is
        // showing.
        if (browserNotice != null) browserNotice.dismiss();
        if (web != null) {
            // The WebView is detached from its parent before it is destroyed.
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web);
            }
            web.destroy();
        }
        super.onDestroy();
    }
}
