/*
 * Runs an about screen over views that the host passes in through bindViews, which stores them and
 * then styles them, fills in the title, subtitle, icon and version text, and wires the click
 * handlers. The title and subtitle depend on build-flavor queries, a flavor-supplied custom text,
 * and either the authorized state or loaded settings. Two update panels, a store panel and a
 * direct-download panel, have their visibility recomputed by updateUpgradeVisibility on refresh,
 * on show and on certain handler messages. The flags packageMatched and flagFromMessage are set
 * from a package message and shared by that visibility logic and the store-panel click path.
 * bindViews has to run before refresh, onShow or handleMessage, because those read view fields
 * without always checking them for null.
 */
package app.about;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.animation.AppSettings;
import app.animation.AuthState;
import app.animation.BundleUtils;
import app.animation.DebugMenu;
import app.animation.Logger;
import app.animation.ResourceHelper;
import app.animation.ResourceUtils;
import app.animation.UpdateChecker;
import app.animation.UpdateInfo;
import app.animation.ViewUtils;

import app.text.StringUtils;
import app.build.BuildFlavor;
import app.config.AppConfig;
import app.brand.BrandInfo;
import listener.CloseListener;

import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.FontTestActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.TechInfoActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

/**
 * Acts as the click listener for both update panels and all their parts, telling them apart by
 * view id in onClick.
 */
public class AboutView implements View.OnClickListener {
    private BaseActivity activity;
    private CloseListener dismissCallback;
    private AboutCallback aboutCallback;
    private TextView titleView;
    private ImageView iconView;
    private TextView nameView;
    private TextView versionView;
    private ImageView playMarketImage;
    private TextView playMarketLabel;
    private LinearLayout upgradeLayout;
    private ImageView bannerImage;
    private ImageView upgradeImage;
    private TextView upgradeLabel;
    private LinearLayout playMarketLayout;
    private ImageView stripImage;
    private TextView stripLabel;
    private ScrollView scrollView;
    /**
     * Counts taps on the version text since the debug menu was last opened; it goes back to 0 when
     * the menu is shown.
     */
    private int tapCount = 0;
    /**
     * Holds whether the last matching package message had arg2 equal to 1; it is read only
     * together with packageMatched.
     */
    private boolean flagFromMessage = false;
    /**
     * Set to true by the first package message that names this app's package, and never reset
     * afterwards, because it is private and only handleMessage assigns it.
     */
    private boolean packageMatched = false;

    public AboutView(BaseActivity baseActivity, CloseListener closeListener, AboutCallback aboutCallback) {
        this.activity = baseActivity;
        this.dismissCallback = closeListener;
        this.aboutCallback = aboutCallback;
    }

    /**
     * Resolves the title in this order: a non-empty flavor custom title is returned as is;
     * otherwise the auth-state title or the settings title; if that is blank, a flavor-specific
     * text from the chain below, falling back to the default communicator text set first.
     */
    private String buildTitle() {
        // The separator sits between the words of each title, and the version text uses it too,
        // where it is later swapped for dots when copied.
        String space = StringUtils.getSeparator();
        String title = String.format("Коммуникатор%sАльфа Связь", space);
        String customTitle = BuildFlavor.getCustomTitle();
        if (customTitle == null || customTitle.length() <= 0) {
            if (AppConfig.isAuthorized()) {
                customTitle = AuthState.getTitle();
            } else {
                // When not authorized, settings are loaded before the title is read, so the
                // settings title comes from loaded values.
                AppSettings.load(true);
                customTitle = AppSettings.getTitle();
            }

            if (StringUtils.isBlank(customTitle)) {
                // The first flavor check that matches wins; if none match, the default title built
                // before the lookup is returned.
                if (BuildFlavor.isScrapMarketplace()) {
                    title = String.format("Торговая площадка%sБета", space);
                } else if (BuildFlavor.isGrainMarketplace()) {
                    title = String.format("Торговая площадка%sГамма.example", space);
                } else if (BuildFlavor.isTenderMarketplace()) {
                    title = String.format("Торговая площадка%sДельта.example", space);
                } else if (BuildFlavor.isSugarMarketplace()) {
                    title = String.format("Торговая площадка%sЭпсилон.example", space);
                } else if (BuildFlavor.isGrainNewsAgency()) {
                    title = String.format("Информагенство%sДзета", space);
                } else if (BuildFlavor.isMetalNewsAgency()) {
                    title = String.format("Информагенство%sЭта.example", space);
                } else if (BuildFlavor.isDebtCommunicator()) {
                    title = String.format("Коммуникатор%sТета", space);
                } else if (BuildFlavor.isCargoMarketplace()) {
                    title = String.format("Торговая площадка%sЙота", space);
                } else if (BuildFlavor.isWarehouseServices()) {
                    title = String.format("Складские услуги:%sсклады, хранилища, элеваторы", space);
                } else if (BuildFlavor.isIndustrialEquipment()) {
                    title = String.format("Промышленное оборудование,%sинструменты, спецтехника", space);
                } else if (BuildFlavor.isRealEstate()) {
                    title = String.format("Продажа и покупка%sпромышленной, складской, торговой недвижимости, земли и предприятий", space);
                } else if (BuildFlavor.isBranded()) {
                    title = BuildFlavor.getBrandedTitle();
                } else if (BuildFlavor.isCustomBrand()) {
                    title = BrandInfo.getTitle();
                } else if (BuildFlavor.isCorporateStaff()) {
                    title = "Корпоративный Коммуникатор для сотрудников";
                } else if (BuildFlavor.isCorporateClients()) {
                    title = "Корпоративный Коммуникатор для клиентов";
                } else if (BuildFlavor.isClosedCommunity()) {
                    title = "Коммуникатор Альфа Связь для закрытых сообществ";
                } else if (BuildFlavor.isOpenCommunity()) {
                    title = "Коммуникатор Альфа Связь для сообществ";
                }
                return title;
            }
        }
        return customTitle;
    }

    /**
     * Called only from bindViews once every view field is assigned; it finishes with refresh so
     * the update panels get their first visibility.
     */
    private void initViews() {
        this.scrollView.setScrollbarFadingEnabled(false);
        this.playMarketImage.setOnClickListener(this);
        this.playMarketLabel.setOnClickListener(this);
        this.upgradeLayout.setOnClickListener(this);
        this.upgradeImage.setOnClickListener(this);
        this.upgradeLabel.setOnClickListener(this);
        this.playMarketLayout.setOnClickListener(this);
        boolean drawableSet = false;
        // Starts at 150 dp in pixels; only the branded original-icon path can shrink it.
        int iconSize = ViewUtils.dpToPx(150.0f, ApplicationCustom.getContext());
        if (BuildFlavor.isBranded()) {
            try {
                int drawId = ResourceHelper.getDrawableId(this.activity, "vmg_branded_application_icon");
                Drawable drawable = null;
                // A branded icon under the first resource name is used without scaling; the
                // original icon is a fallback that is scaled into a square.
                if (drawId > 0) {
                    String drawableRef = "@drawable;vmg_empty;vmg_branded_application_icon";
                    drawable = ResourceUtils.getDrawable(drawableRef);
                } else if (ResourceHelper.getDrawableId(this.activity, "branded_application_icon_original") > 0) {
                    String drawableRef2 = "@drawable;branded_application_icon_original";
                    Drawable drawableResult = ResourceUtils.getDrawable(drawableRef2);
                    Bitmap bmp = ResourceUtils.toBitmap(drawableResult, "branded_application_icon_original", false);
                    if (bmp != null) {
                        int scaledSize = iconSize;
                        // The bitmap is scaled up to iconSize only when it is already large; when
                        // both sides are smaller, it keeps its larger side. For example, a 96x64
                        // bitmap with iconSize 450 px gives scaledSize 96 and a 96x96 target,
                        // while a 600x64 bitmap gives 450.
                        if (bmp.getWidth() < iconSize && bmp.getHeight() < iconSize) {
                            scaledSize = Math.max(bmp.getWidth(), bmp.getHeight());
                        }
                        Bitmap bmpScaled = ResourceUtils.scaleBitmap(bmp, scaledSize, scaledSize);
                        if (bmpScaled != null) {
                            drawable = new BitmapDrawable(ResourceUtils.getResources(), bmpScaled);
                            // The view size follows the scaled bitmap, so a small icon is not
                            // stretched by the view up to the full 150 dp.
                            iconSize = scaledSize;
                        }
                    }
                }

                if (drawable != null) {
                    this.iconView.setImageDrawable(drawable);
                    drawableSet = true;
                }
            } catch (Exception e) {
                // the default icon is used instead
            }
        }

        // The size is applied whether or not a branded drawable was set, so the default icon also
        // gets it.
        ViewUtils.setSize(this.iconView, iconSize, iconSize);
        if (!drawableSet) {
            String defaultDrawableRef = "@drawable;vmg_empty;vmg_main_menu_item_about";
            Drawable defaultDrawable = ResourceUtils.getDrawable(defaultDrawableRef);
            this.iconView.setImageDrawable(defaultDrawable);
        }

        this.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding = ViewUtils.dpToPx(5.0f, ApplicationCustom.getContext());
        int horizontalPadding = padding * 2;
        GradientDrawable upgradeBg = (GradientDrawable) this.upgradeLayout.getBackground();
        // mutate on a new drawable from the constant state gives an independent copy, so changing
        // its color does not recolor other views that share the same background state.
        GradientDrawable upgradeBgCopy = (GradientDrawable) upgradeBg.getConstantState().newDrawable().mutate();
        upgradeBgCopy.setColor(-3355444);
        this.upgradeLayout.setBackgroundDrawable(upgradeBgCopy);
        this.upgradeLayout.setPadding(horizontalPadding, padding, horizontalPadding, padding);
        GradientDrawable storeBg = (GradientDrawable) this.playMarketLayout.getBackground();
        GradientDrawable storeBgCopy = (GradientDrawable) upgradeBg.getConstantState().newDrawable().mutate();
        storeBgCopy.setColor(-3355444);
        this.playMarketLayout.setBackgroundDrawable(storeBgCopy);
        this.playMarketLayout.setPadding(horizontalPadding, padding, horizontalPadding, padding);
        // The title is 1.2 times the base font size and the body text is 1.0 times it. The labels
        // below use 0.75 of the title size, so with a base of 16 the title is 19.2 and the labels
        // are 14.4.
        float titleTextSize = FontSettings.getTextSize() * 1.2f;
        float bodyTextSize = FontSettings.getTextSize() * 1.0f;
        if (this.titleView != null) {
            this.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        styleText(this.titleView, titleTextSize, true);
        styleText(nameView, bodyTextSize, true);
        styleText(versionView, bodyTextSize, true);
        TextView playMarketTextView = this.playMarketLabel;
        float reducedTextSize = titleTextSize * 0.75f;
        styleText(playMarketTextView, reducedTextSize, false);
        styleText(upgradeLabel, reducedTextSize, false);
        String space = StringUtils.getSeparator();
        String title = buildTitle();
        TextView titleView = this.titleView;
        // Keeps the current typeface family and only adds bold to it.
        Typeface originalTypeface = titleView.getTypeface();
        this.titleView.setTypeface(originalTypeface, Typeface.BOLD);
        this.titleView.setText(title);
        String applicationName = "Приложение для Андроид";
        String customSubtitle = BuildFlavor.getCustomSubtitle();
        // The subtitle order is the flavor custom subtitle, then the client edition, then a
        // community variant, then the custom-brand subtitle, and otherwise the default text.
        if (customSubtitle != null && customSubtitle.length() > 0) {
            applicationName = customSubtitle;
        } else if (BuildFlavor.isClientEdition()) {
            applicationName = "Клиентская версия для Android";
        } else if (BuildFlavor.isCommunityEdition()) {
            if (BuildFlavor.isCorporateStaff()) {
                applicationName = "Корпоративная версия для %s";
            } else if (BuildFlavor.isCorporateClients()) {
                applicationName = "Клиентская версия для %s";
            } else if (BuildFlavor.isClosedCommunity()) {
                applicationName = "%s версия для закрытых сообществ";
            } else if (BuildFlavor.isOpenCommunity()) {
                applicationName = "%s версия для открытых сообществ";
            }
            // Puts the platform name into the %s placeholder; if no community sub-flavor matched,
            // the default text has no placeholder and comes back unchanged.
            applicationName = String.format(applicationName, "Android");
        } else if (BuildFlavor.isCustomBrand()) {
            applicationName = BrandInfo.getSubtitle();
        }

        nameView.setText(applicationName);
        // The version text is the version name, the separator and the build number; handleMessage
        // rebuilds it the same way.
        String version = BuildFlavor.getVersionName() + space + BuildFlavor.getBuildNumber();
        versionView.setText(version);
        versionView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                String clipboardContent = versionView.getText().toString();

                // The copy puts dots in place of the separator, so a version name 2.1 and build
                // number 345 are copied as 2.1.345.
                String modifiedVersion = clipboardContent.replace(space, ".");
                StringUtils.copyToClipboard(activity, modifiedVersion, "app_ver_copy");
                String message = "Скопировано в буфер обмена";
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        versionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The first five taps only increase the counter, and the sixth tap opens the debug
                // menu and starts the count again.
                int maxTaps = 5;
                if (tapCount < maxTaps) {
                    tapCount++;
                    return;
                }

                tapCount = 0;
                DebugMenu.show(
                        activity,
                        new DebugMenu.InputValidator() {
                            @Override
                            public int validate(String inputText) {
                                if (inputText == null) {
                                    return 0;
                                }

                                String trimmedText = inputText.trim();
                                if (trimmedText.length() == 0) {
                                    return 0;
                                }

                                String expectedCode = TechInfoActivity.getServerInfo();
                                if (inputText.equals(expectedCode)) {
                                    return 2;
                                }

                                return 1;
                            }
                        },
                        new DebugMenu.ChoiceHandler() {
                            @Override
                            public void onChoice(int choice) {
                                // Only choice 0 is handled, by opening the font test screen; other
                                // choices do nothing.
                                if (choice == 0) {
                                    Intent intent = new Intent(activity, FontTestActivity.class);
                                    BaseActivity.launchActivity(activity, intent, "tia:font_test");
                                }
                            }
                        }
                );
            }
        });
        refresh();
    }

    /**
     * Skips null views; removing the font padding keeps the line heights tight, and the text color
     * is applied only when asked.
     */
    private void styleText(TextView textView, float textSize, boolean applyTextColor) {
        if (textView != null) {
            textView.setIncludeFontPadding(false);
            if (applyTextColor) {
                textView.setTextColor(-16777216);
            }

            ViewUtils.setTextSize(textView, ApplicationCustom.getContext(), textSize);
        }
    }

    /**
     * Builds the store details URL from this app's own package and limits the intent to the store
     * app's package. A false result from launchActivity and a thrown exception both show the same
     * long toast, and only the exception is logged.
     */
    private void openPlayStore() {
        try {
            String packageName = this.activity.getPackageName();
            String playStoreUrl = String.format("https://play.google.com/store/apps/details?id=%s", packageName);
            Intent storeIntent = new Intent("android.intent.action.VIEW");
            storeIntent.setData(Uri.parse(playStoreUrl));
            storeIntent.setPackage("com.android.vending");
            if (!BaseActivity.launchActivity(this.activity, storeIntent, "aarc:google_play=" + playStoreUrl)) {
                String errorMessage = "Не удалось перейти в Google Play";
                Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Logger.logException(e);
            String errorMsg = "Не удалось перейти в Google Play";
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while an update checker task is already running; otherwise it initializes the
     * checker with the activity and starts a new task with no arguments.
     */
    private void startUpdateDownload() {
        boolean isChecking = UpdateChecker.isRunning();
        if (isChecking) {
            return;
        }

        isChecking = UpdateChecker.isRunning();
        if (!isChecking) {
            UpdateChecker.init(this.activity);
            Void[] emptyArgs = new Void[0];
            new UpdateChecker().execute(emptyArgs);
        }
    }

    /**
     * Reports closing to the listener with a null first argument and the code 5; without a
     * listener it does nothing.
     */
    public void dismiss() {
        if (this.dismissCallback != null) {
            this.dismissCallback.onClose(null, 5);
        }
    }

    /**
     * Returns false on every path, including the handled cases, so the caller never sees a message
     * reported as handled here.
     */
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 140:
                // Recomputes the panels without the shouldCheck step, so this message does not
                // start another UpdateInfo check.
                this.updateUpgradeVisibility(false);
                break;
            case 166:
                Object data = msg.obj;
                // The message has to carry a package name String in obj, and only a name equal to
                // this app's package changes the flags and refreshes the panels.
                if (data == null || !(data instanceof String)) {
                    return false;
                }

                try {
                    String packageName = (String) data;
                    String currentName = this.activity.getPackageName();
                    if (packageName.equals(currentName)) {
                        this.packageMatched = true;
                        // arg2 equal to 1 marks an update for the store panel; any other value
                        // clears that mark while packageMatched stays true.
                        this.flagFromMessage = msg.arg2 == 1;
                        this.refresh();
                    }
                } catch (Exception ignored) {

                }
                break;
            case 185:
            case 190:
                if (this.titleView == null) {
                    return false;
                }

                // Both message codes rebuild the title, since its source can change with the
                // authorized state or the settings.
                String havingTitle = this.buildTitle();
                Typeface typeface = this.titleView.getTypeface();
                this.titleView.setTypeface(typeface, Typeface.BOLD);
                this.titleView.setText(havingTitle);
                break;
            case 3:
                int msgArg = msg.arg1;
                // Only arg1 equal to 7 triggers a panel refresh, but the version text is rewritten
                // for every message with this code.
                if (msgArg == 7) {
                    this.refresh();
                }

                if (this.versionView == null) {
                    return false;
                }

                String spaceString = StringUtils.getSeparator();
                String versionText = BuildFlavor.getVersionName() + spaceString + BuildFlavor.getBuildNumber();
                this.versionView.setText(versionText);
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Returns true only for request code 10 with result code -1 when either no data comes back or
     * the chosen item names the about entry. For example, base_activity_app_about is stripped to
     * app_about and gives true, while base_activity_settings gives false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean shouldReturn = false;
        if (requestCode == 10) {
            boolean resultOk = resultCode == -1;
            if (resultOk) {
                if (data == null) {
                    shouldReturn = true;
                } else {
                    // A missing extra defaults to the empty string, which fails the prefix test
                    // and leaves the result false.
                    String selectedItem = BundleUtils.getString(data, "chosen_item_fragment", "");
                    if (selectedItem.startsWith("base_activity_")) {
                        // replace removes every occurrence of the prefix, not only the leading
                        // one, before the key is compared.
                        String appInfoKey = selectedItem.replace("base_activity_", "");
                        if (appInfoKey.equals("app_about")) {
                            shouldReturn = true;
                        }
                    }
                }
            }
        }

        return shouldReturn;
    }

    public void onShow() {
        this.refresh();
    }

    /**
     * Must be called before the other public methods; it stores every view and then runs
     * initViews, which uses them at once.
     */
    public void bindViews(
            TextView titleView,
            ImageView iconView,
            TextView nameView,
            TextView versionView,
            ImageView playMarketImage,
            TextView playMarketLabel,
            LinearLayout upgradeLayout,
            ScrollView scrollView,
            ImageView stripImage,
            TextView stripLabel,
            ImageView bannerImage,
            ImageView upgradeImage,
            TextView upgradeLabel,
            LinearLayout playMarketLayout
    ) {
        this.titleView = titleView;
        this.iconView = iconView;
        this.nameView = nameView;
        this.versionView = versionView;
        this.playMarketImage = playMarketImage;
        this.playMarketLabel = playMarketLabel;
        this.upgradeLayout = upgradeLayout;
        this.scrollView = scrollView;
        this.stripImage = stripImage;
        this.stripLabel = stripLabel;
        this.bannerImage = bannerImage;
        this.upgradeImage = upgradeImage;
        this.upgradeLabel = upgradeLabel;
        this.playMarketLayout = playMarketLayout;
        this.initViews();
    }

    /**
     * Recomputes the panels with the shouldCheck step, so UpdateInfo.check also runs when an
     * update is detected.
     */
    public void refresh() {
        this.updateUpgradeVisibility(true);
    }

    /**
     * Sets both panels. The store panel is hidden when a direct update URL exists; otherwise, on
     * builds that are neither client edition nor branded, it is shown when an update is detected
     * and the update text is non-empty. When no update is detected, the store panel keeps its
     * current visibility. The direct panel is shown only when a URL exists and the latest version
     * code is at least 0.
     */
    public void updateUpgradeVisibility(boolean shouldCheck) {
        String availableVersion = null;
        boolean isClient = BuildFlavor.isClientEdition();
        boolean isNotApp = !isClient;
        boolean hasApp = !BuildFlavor.isBranded();
        // Only builds that are neither the client edition nor branded look for a store update;
        // after this the two helper flags are reused as intermediate results.
        boolean isMobile = isNotApp && hasApp;
        isNotApp = false;
        hasApp = false;
        String directUrl = BuildFlavor.getUpdateUrl();
        if (directUrl != null && directUrl.length() > 0) {
            this.playMarketLayout.setVisibility(View.GONE);
        } else {
            boolean hasUpdate = false;
            if (isMobile) {
                // A matching package message with the flag set counts as an update on its own;
                // otherwise an available version from UpdateInfo is needed.
                isNotApp = this.packageMatched && this.flagFromMessage;
                hasUpdate = isNotApp;
                if (!isNotApp) {
                    availableVersion = UpdateInfo.getAvailableVersion();
                    hasApp = availableVersion != null;
                    hasUpdate = hasApp;
                }
            }

            if (hasUpdate) {
                if (shouldCheck) {
                    UpdateInfo.check();
                }

                // availableVersion is still null when the update came from the package message, so
                // the text is looked up with null in that case.
                String message = UpdateInfo.getUpdateText(availableVersion);
                boolean visible = message != null && message.length() > 0;
                if (this.playMarketLayout != null) {
                    int visibilityLevel = visible ? View.VISIBLE : View.GONE;
                    this.playMarketLayout.setVisibility(visibilityLevel);
                }
            }
        }

        if (this.upgradeLayout != null) {
            boolean hasUrl = !(directUrl == null || directUrl.length() <= 0);
            // A negative latest version code keeps the direct panel hidden even when an update URL
            // is configured.
            boolean canInstall = UpdateChecker.getLatestVersionCode() >= 0;
            boolean shouldShow = hasUrl && canInstall;
            int visibility = shouldShow ? View.VISIBLE : View.GONE;
            this.upgradeLayout.setVisibility(visibility);
        }
    }

    /**
     * Handles the store-panel ids and the direct-panel ids. If the condition that showed a panel
     * no longer holds at click time, that panel is hidden instead of acting.
     */
    public void onClick(View view) {
        boolean hasUpdate = false;
        String latestVersion = null;
        boolean isClient = false;
        switch (view.getId()) {
            case R.id.aboutAppInfoUpgradeFromPlayMarketImg:
            case R.id.aboutAppInfoUpgradeFromPlayMarketLayout:
            case R.id.aboutAppInfoUpgradeFromPlayMarketText:
            case R.id.aboutAppInfoUpgradePlayMarketIconImg:
                // Uses the same detection as updateUpgradeVisibility, so a click acts only when
                // the panel would still be shown.
                isClient = this.packageMatched && this.flagFromMessage;
                hasUpdate = isClient;
                if (!isClient) {
                    latestVersion = UpdateInfo.getAvailableVersion();
                    isClient = latestVersion != null;
                    hasUpdate = isClient;
                }

                if (hasUpdate) {
                    String updateUrl = UpdateInfo.getUpdateText(latestVersion);
                    isClient = updateUrl != null && updateUrl.length() > 0;
                    if (isClient) {
                        this.openPlayStore();
                    }

                    // Returns once an update is detected, even when the update text is empty and
                    // the store is not opened, so the panel then stays visible.
                    return;
                }

                if (this.playMarketLayout != null) {
                    this.playMarketLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.aboutAppInfoUpgradeImg:
            case R.id.aboutAppInfoUpgradeLayout:
            case R.id.aboutAppInfoUpgradeText:
                String directUrl = BuildFlavor.getUpdateUrl();
                boolean hasUrl = !(directUrl == null || directUrl.length() <= 0);
                boolean canUpdate = UpdateChecker.getLatestVersionCode() >= 0;
                // Uses the same condition that shows the direct panel: a non-empty update URL and
                // a latest version code of at least 0.
                isClient = hasUrl && canUpdate;
                if (isClient) {
                    boolean checking = UpdateChecker.isRunning();
                    // While a checker task is running, no confirmation dialog is shown, and the
                    // click is consumed without hiding the panel.
                    if (!checking) {
                        String title = "Обновление";
                        String message = "Появилась новая версия приложения. Установить?";
                        MessageDialog dialog = new MessageDialog(title, message, 2, -1);
                        MessageDialog.AlertDialogListener listener =
                                new MessageDialog.AlertDialogListener() {
                                    @Override
                                    public void onDialogResult(MessageDialog dialog, int choice) {
                                        // Only choice 2 from the confirmation starts the download;
                                        // any other result leaves things as they are.
                                        if (choice == 2) {
                                            startUpdateDownload();
                                        }
                                    }
                                };

                        DialogActivity.showDialog(activity, dialog, listener, false);
                    }

                    return;
                }

                if (this.upgradeLayout != null) {
                    this.upgradeLayout.setVisibility(View.GONE);
                }
        }
    }

    public interface AboutCallback {
    }
}
