/*
 * Drives a four-page global search screen with pages for elements, messages, forums and marks,
 * indexed 0 to 3. It can use one of three widgets: a ViewPager2 with a TabLayout, a TabsController
 * strip, or a TabHost whose tabs swap fragments through the FragmentManager. The host constructs
 * it with the initial search state and then calls attachViews, which builds the tabs and selects
 * initialSearchType. In pager mode every page change is recorded on a page-history stack that
 * goBack unwinds. Title changes go into currentTitle and are announced through
 * SearchStateListener, and saveState writes the current type, strings, default element and history
 * into a Bundle.
 */
package app.about;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.marks.BaseFragment;
import app.marks.SearchFragment;
import app.ui.adapter.SearchPagerAdapter;
import model.Element;
import app.tabs.TabViewFactory;
import app.build.BuildFlavor;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The View.OnClickListener implementation has an empty body. Tab clicks are handled by the
 * listeners created in initTabs.
 */
public class GlobalSearchTabs implements View.OnClickListener {
	private BaseActivity activity;
	private WidthProvider widthProvider;
	private SearchStateListener stateListener;
	private FragmentManagerProvider fragmentManagerProvider;
	/**
	 * Id of the container whose fragment is looked up and replaced when the pager is not in use.
	 */
	private int fragmentContainerId;
	/**
	 * Page index to open first, using the same 0 to 3 numbering as searchNameToType.
	 */
	private int initialSearchType;
	private String initialSearchString;
	private String initialCheckboxString;
	/**
	 * Passed to each search page as the string "type:id", for example type 2 and id 57 give
	 * "2:57".
	 */
	public Element defaultElement;
	/**
	 * Serialized history stack, read by StringUtils.parseStack in initTabs.
	 */
	public String savedPageHistory;
	private boolean useTabsController = true;
	private TabsController tabsController;
	private LinearLayout tabsContainer = null;
	private HorizontalScrollView tabsScrollView = null;
	private TabLayout tabLayout = null;
	private ViewPager2 viewPager = null;
	private TabHost tabHost = null;
	private SearchPagerAdapter pagerAdapter;
	/**
	 * One-shot flag set just before a programmatic TabHost switch, so the change listener skips
	 * launching the tab once and then clears the flag.
	 */
	private boolean ignoreTabChange = false;
	private String currentTitle = GlobalSearchTabs.ELEMENTS_TITLE;
	/**
	 * Tab labels in the order they were added. findTabName searches this list.
	 */
	private ArrayList<String> tabNames = new ArrayList<>();
	/**
	 * Cached by getFragmentManager once the provider returns a non-null manager.
	 */
	androidx.fragment.app.FragmentManager fragmentManager = null;
	private boolean usePager = true;
	/**
	 * Stack of page indexes to return to. The top is the most recent page left.
	 */
	private Stack<Integer> pageHistory;
	/**
	 * Stays -1 until setupAndSelectTab stores the initial page.
	 */
	private int currentPage = -1;
	/**
	 * When true, the next onPageSelected pushes the page being left. goBack clears it so that
	 * moving back is not recorded.
	 */
	private boolean skipNextPageRecord;

	/**
	 * Header for page 0, with wording chosen by the build flavor.
	 */
	public static final String ELEMENTS_TITLE = BuildFlavor.isStaffMode()
			? "Сотрудника, отдела, группы, филиала"
			: "Пользователя, организации, сообщества";

	public interface SearchStateListener {
		void onStateChanged();
	}

	public interface WidthProvider {
		int getWidth();
	}

	public interface FragmentManagerProvider {
		androidx.fragment.app.FragmentManager provide();
	}

	/**
	 * Stores arguments only, and no views exist yet. initialSearchString and initialCheckboxString
	 * must be non-null, because setupAndSelectTab calls length() on both.
	 */
	public GlobalSearchTabs(BaseActivity activity, WidthProvider widthProvider, SearchStateListener stateListener,
	                        FragmentManagerProvider fragmentManagerProvider, int fragmentContainerId,
	                        int initialSearchType, String initialSearchString, String initialCheckboxString,
	                        Element defaultElement, String savedPageHistory
	) {
		this.activity = activity;
		this.widthProvider = widthProvider;
		this.stateListener = stateListener;
		this.fragmentManagerProvider = fragmentManagerProvider;
		this.fragmentContainerId = fragmentContainerId;
		this.initialSearchType = initialSearchType;
		this.initialSearchString = initialSearchString;
		this.initialCheckboxString = initialCheckboxString;
		this.defaultElement = defaultElement;
		this.savedPageHistory = savedPageHistory;
	}

	private void initTabs() {
		if (usePager) {
			if ((viewPager != null) && (tabLayout != null)) {
				String buf;
				if (defaultElement != null) {
					// The type and id are joined by the ':' char, for example "3:12".
					buf = String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId());
				}
				else {
					buf = "";
				}
				ArrayList<SearchPagerAdapter.TabItem> tabs = new ArrayList<>();
				// getTabArgument gives the initial search string only to the page equal to
				// initialSearchType. For example, with type 1 only the messages page receives it.
				// The checkbox string goes only to the elements page.
				tabs.add(new SearchPagerAdapter.TabItem(getTabArgument(0, initialSearchString), initialCheckboxString, buf, "elements_search"));
				tabs.add(new SearchPagerAdapter.TabItem(getTabArgument(1, initialSearchString), "", buf, "messages_search"));
				tabs.add(new SearchPagerAdapter.TabItem(getTabArgument(2, initialSearchString), "", buf, "forums_search"));
				tabs.add(new SearchPagerAdapter.TabItem(getTabArgument(3, initialSearchString), "", buf, "marks_search"));

				// The names follow the page order, so a page index equals the value
				// searchNameToType returns for its name.
				ArrayList<String> names = new ArrayList<>();
				names.add("elements_search");
				names.add("messages_search");
				names.add("forums_search");
				names.add("marks_search");

				pagerAdapter = new SearchPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, names, tabs);
				viewPager.setAdapter(pagerAdapter);

				// With four tabs the limit is 3, which keeps every page alive off screen so that
				// adapter lookups by index find an existing fragment.
				if (tabs.size() > 1) viewPager.setOffscreenPageLimit(tabs.size() - 1);

				// The tab configurator does nothing. Texts are filled in after attach, from
				// pagerAdapter.findTitle.
				new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
				}).attach();

				// The restored history is kept, and initialSearchType is pushed unless it is
				// already on top. For example, [0,1] with type 1 stays [0,1], while type 2 gives
				// [0,1,2]. A null or empty parse starts a fresh stack.
				pageHistory = StringUtils.parseStack(savedPageHistory);
				boolean needPush = true;
				if (pageHistory != null && pageHistory.size() != 0) {
					// lastIndexOf equals size()-1 only when the top element is initialSearchType.
					if (pageHistory.lastIndexOf(Integer.valueOf(initialSearchType)) == pageHistory.size() - 1) {
						needPush = false;
					}
				}
				else {
					pageHistory = new Stack<>();
				}
				if (needPush) pageHistory.push(initialSearchType);

				viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
					@Override
					public void onPageSelected(int position) {
						// remember the page being left so that goBack() can return to it
						if (skipNextPageRecord) {
							// Pushes the page being left. On the first pass after goBack the flag
							// is false, so nothing is pushed and the flag is re-armed for later
							// changes.
							pageHistory.push(currentPage);
						}
						else {
							skipNextPageRecord = true;
						}

						currentPage = position;
						GlobalSearchTabs.this.onPageSelected(position);
					}
				});
				// From here on, user page changes are recorded.
				skipNextPageRecord = true;

				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)tabLayout.getLayoutParams();
				// Reapplying the same params makes the tab layout request a new layout.
				tabLayout.setLayoutParams(param);

				for (int i = 0; i< tabLayout.getTabCount(); i++) {
					tabLayout.getTabAt(i).setText(pagerAdapter.findTitle(i));
				}
			}
		}
		else if (useTabsController) {
			// Tab-strip mode shows its container and scroll view. The TabHost branch below hides
			// them.
			if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
			if (tabsScrollView != null) tabsScrollView.setVisibility(View.VISIBLE);

			tabsController = new TabsController();
			int selectedColor = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
			int normalColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
			tabsController.init("search_tabs", activity, tabsContainer, tabsScrollView, 1,
					selectedColor, normalColor);
			// Each tab view carries its title as a String tag, and that tag is passed to launchTab
			// as the tab to open.
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View view) {
					if (view == null) return;
					Object tag = view.getTag();
					if (tag == null) return;

					String targetTag = (String)tag;
					GlobalSearchTabs.this.launchTab(targetTag, 0, null, false);
				}
			};
			// Builds an icon-only indicator. The title is compared with the four localized labels
			// to pick the icon name, and the label text view is hidden.
			TabViewFactory factory = new TabViewFactory() {
				public LinearLayout createTabView(String title, boolean highlighted) {
					if (title == null) return null;

					BaseActivity context = (BaseActivity)GlobalSearchTabs.this.activity;
					if (!BaseActivity.isAlive(context)) return null;

					String icon;
					if (title.equals(StringUtils.getString(context, R.string.action_global_search_elements))) {
						icon = "vmg_search_contacts";
					}
					else if (title.equals(StringUtils.getString(context, R.string.action_global_search_messages))) {
						icon = "vmg_search_messages";
					}
					else if (title.equals(StringUtils.getString(context, R.string.action_global_search_forums))) {
						icon = "vmg_search_forums";
					}
					else if (title.equals(StringUtils.getString(context, R.string.action_global_search_marks))) {
						icon = "vmg_search_marks";
					}
					else {
						icon = null;
					}

					// Uses the same "@drawable;vmg_empty;…" form that addTab receives, with an
					// empty icon name when the title matched no label.
					icon = "@drawable;vmg_empty;" + StringUtils.orDefault(icon, "");
					// newDrawable().mutate() gives this tab its own drawable instance, so changes
					// to it do not reach other users of the same resource.
					Drawable iconDrawable = ResourceUtils.getDrawable(icon).getConstantState().newDrawable().mutate();

					View view = BaseActivity.getInflater(context).inflate(R.layout.custom_tab_indicator, null, false);
					TextView label = (TextView)view.findViewById(R.id.tabIndicatorText);
					label.setVisibility(View.GONE);
					ImageView imageView = (ImageView)view.findViewById(R.id.tabIndicatorImg);
					ViewUtils.setSize(imageView, ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageDrawable(iconDrawable);

					LinearLayout container = new LinearLayout(context);
					container.addView(view);
					return container;
				}
			};

			// If the activity is no longer alive, the controller is left with no tabs.
			if (!BaseActivity.isAlive(activity)) return;

			// Tabs are added in type order 0 to 3, and tabNames mirrors the controller's keys for
			// findTabName.
			String name = StringUtils.getString(activity, R.string.action_global_search_elements);
			tabsController.addTab(name, listener, factory);
			tabNames.add(name);

			name = StringUtils.getString(activity, R.string.action_global_search_messages);
			tabsController.addTab(name, listener, factory);
			tabNames.add(name);

			name = StringUtils.getString(activity, R.string.action_global_search_forums);
			tabsController.addTab(name, listener, factory);
			tabNames.add(name);

			name = StringUtils.getString(activity, R.string.action_global_search_marks);
			tabsController.addTab(name, listener, factory);
			tabNames.add(name);

			tabsController.invalidate();
			// The first tab is highlighted here. The initial type is applied afterwards by
			// setupAndSelectTab.
			tabsController.select(0);
		}
		else {
			if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
			if (tabsScrollView != null) tabsScrollView.setVisibility(View.GONE);

			if (tabHost != null) {
				// TabHost.setup() must run before tabs are added when the host is not inside a
				// TabActivity.
				tabHost.setup();
				tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);
				addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
				addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
				addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
				addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");
				invalidateTabsWidth();
				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId) {
						// A switch made by updateTitleForTab sets ignoreTabChange first, so it
						// does not launch the fragment a second time.
						if (!ignoreTabChange) {
							launchTab(tabId, 0, null, false);
						}
						else {
							ignoreTabChange = false;
						}
					}
				});
			}
			else {
				Logger.warn("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Recomputes tab sizes. In strip mode it delegates to the controller. For a TabHost it turns
	 * measured indicator widths into layout weights that fill the screen width. Heights become the
	 * tallest tab plus 10dp.
	 */
	private void invalidateTabsWidth() {
		Logger.debug("GSRC", ">tabs:gsearch");

		if (useTabsController) {
			if (tabsController != null) {
				tabsController.invalidate();
			}
			else {
				Logger.warn("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
			}
		}
		else {
			if (tabHost != null) {
				int desiredTextHeight = 0;
				int desiredIconWidth = 0;
				int desiredTotalWidth = 0;
				int txnum = tabHost.getTabWidget().getTabCount();
				ArrayList<Integer> desired = new ArrayList<Integer>();

				// A missing child counts as width 0 but still keeps its slot in desired.
				for (int i = 0; i < txnum; i++) {
					int rx = 0;
					View v = tabHost.getTabWidget().getChildAt(i);
					if (v != null) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
						v.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						int w = v.getMeasuredWidth();
						rx = w;
						int h = v.getMeasuredHeight();
						if (w > desiredIconWidth) desiredIconWidth = w;
						if (h > desiredTextHeight) desiredTextHeight = h;
						desiredTotalWidth += w;
					}

					Logger.debug("GSRC", String.format(">tabs:gsearch %d need %d", i, rx));
					desired.add(rx);
				}

				int w = desiredIconWidth;
				int h = desiredTextHeight + ViewUtils.dpToPx(10.0F, activity);
				int screenWidth = getScreenWidth();
				int rest = 0;
				Logger.debug("GSRC", String.format(">tabs:gsearch max -> %d", w));
				Logger.debug("GSRC", String.format(">tabs:gsearch screen - %d", screenWidth));
				Logger.debug("GSRC", String.format(">tabs:gsearch total - %d", desiredTotalWidth));

				// Example: screen 1080 with tabs needing 200, 300, 250 and 250 (total 1000). The
				// average is 270, below the widest tab of 300, so the widths scale to 216, 324,
				// 270 and 270. If the average is at least the widest tab, every tab gets the
				// average.
				if (screenWidth != desiredTotalWidth) {
					if (desiredTotalWidth > 0) {
						// txnum is non-zero here, because a positive total needs at least one
						// measured tab.
						float av = ((float)screenWidth) / txnum;
						Logger.debug("GSRC", String.format(">tabs:gsearch avwidth -> %d", (int)av));
						boolean ofs = av < w;

						rest = 0;
						for (int i = 0; i < txnum; i++) {
							float de = desired.get(i);
							float v = av;

							if (ofs) {
								// the widest tab does not fit: scale every tab proportionally
								v = de * screenWidth / desiredTotalWidth;
							}

							rest += (int)v;
							desired.set(i, (int)v);
						}

						// spread the remaining pixels over the tabs
						int left = screenWidth - rest + (txnum - 1);
						if (left > 0) {
							float sp = left;
							int one = (int)(sp / txnum);
							int l = left - one * txnum;
							Logger.debug("GSRC", String.format(">tabs:gsearch left sp=%d one=%d l=%d", (int)sp, one, l));

							for (int i = 0; i < txnum; i++) {
								int v = desired.get(i) + one;
								if (l > 0) {
									v++;
									l--;
								}

								Logger.debug("GSRC", String.format(">tabs:gsearch %d w -> %d", i, v));
								desired.set(i, v);
							}
						}
					}
				}

				rest = 0;
				for (int i = 0; i < txnum; i++) {
					View v = tabHost.getTabWidget().getChildAt(i);
					if (v != null) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
						int gt = desired.get(i);
						// Widths are used as weights, and the weight sum is their total, 1083 in
						// the example. Each tab therefore takes its share of the row.
						lp.weight = gt;
						rest += (int)gt;
						Logger.debug("GSRC", String.format(">tabs:gsearch %d w f -> %d", i, (int)gt));
						lp.height = h;
						v.setLayoutParams(lp);
					}
				}

				tabHost.getTabWidget().setWeightSum(rest);
			}
			else {
				Logger.warn("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
			}
		}
	}

	/**
	 * The localized label serves as the tab tag, as the entry in tabNames and as the value
	 * launchTab matches against string resources. Does nothing if the activity is not alive.
	 */
	private void addTab(int resourceId, String iconResourceString) {
		if (!BaseActivity.isAlive(activity)) return;

		if (tabHost != null) {
			String label = activity.getString(resourceId);

			TabHost.TabSpec spec = tabHost.newTabSpec(label);

			// Each tab gets its own mutable copy of the icon.
			Drawable icon = ResourceUtils.getDrawable(iconResourceString).getConstantState().newDrawable().mutate();
			View view = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, tabHost.getTabWidget(), false);
			TextView text = (TextView)view.findViewById(R.id.tabIndicatorText);
			text.setVisibility(View.GONE);
			ImageView img = (ImageView)view.findViewById(R.id.tabIndicatorImg);
			ViewUtils.setSize(img, ResourceUtils.getScreenSize().width, ResourceUtils.getScreenSize().height);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setImageDrawable(icon);

			spec.setIndicator(view);
			spec.setContent(android.R.id.tabcontent);
			tabHost.addTab(spec);
			tabNames.add(label);

			int nt = tabHost.getTabWidget().getTabCount();
			int ntag = nt - 1;
			// The new tab is the last child of the widget, so its index is the tab count minus
			// one.
			tabHost.getTabWidget().getChildAt(ntag).setBackgroundResource(R.drawable.search_tab_background);
		}
		else {
			Logger.warn("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
		}
	}

	/**
	 * Entry point once the views exist. It stores whichever widgets the layout provides, then
	 * builds the tabs and selects the initial page.
	 */
	public void attachViews(TabHost tabHost, LinearLayout tabsContainer, HorizontalScrollView tabsScrollView, TabLayout tabLayout, ViewPager2 viewPager) {
		this.tabHost = tabHost;
		this.tabsContainer = tabsContainer;
		this.tabsScrollView = tabsScrollView;
		this.tabLayout = tabLayout;
		this.viewPager = viewPager;
		setupAndSelectTab();
	}

	/**
	 * In pager mode this returns the adapter's item for the current page, or null when that lookup
	 * or the SearchFragment cast throws. If the pager or adapter is null, or pager mode is off, it
	 * falls back to the fragment in fragmentContainerId.
	 */
	private Fragment getCurrentFragment() {
		Fragment f = null;
		if (usePager) {
			if (viewPager != null) {
				if (pagerAdapter != null) {
					try {
						return (SearchFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
					} catch (Exception e) {
						return null;
					}
				}
			}
		}

		androidx.fragment.app.FragmentManager fm = getFragmentManager();
		if (fm != null) {
			f = fm.findFragmentById(fragmentContainerId);
		}

		return f;
	}

	/**
	 * Inverse of searchTypeToName for 0 to 3. "services_search" maps to -10, and null or any other
	 * name maps to -1.
	 */
	public static int searchNameToType(String name) {
		if (name == null) return -1;

		switch(name) {
			case "elements_search":
				return 0;

			case "messages_search":
				return 1;

			case "forums_search":
				return 2;

			case "marks_search":
				return 3;

			case "services_search":
				return -10;

			default:
				return -1;
		}
	}

	/**
	 * Any type other than 1, 2 or 3, including -1 and -10, yields "elements_search".
	 */
	public static String searchTypeToName(int type) {
		String name;

		switch (type) {
			case 1:
				name = "messages_search";
				break;

			case 3:
				name = "marks_search";
				break;

			case 2:
				name = "forums_search";
				break;

			default:
			case 0:
				name = "elements_search";
				break;
		}

		return name;
	}

	/**
	 * Pages are ordered by type, so the pager index is the search type. Without a pager this reads
	 * searchType from the SearchFragment in the container, or returns -1 when there is none.
	 */
	public int getCurrentSearchType() {
		if (usePager) {
			if (viewPager != null) {
				return viewPager.getCurrentItem();
			}
			else return 0;
		}

		int ts = -1;

		Fragment f = null;
		androidx.fragment.app.FragmentManager fm = getFragmentManager();
		if (fm != null) {
			f = fm.findFragmentById(fragmentContainerId);
		}
		if (f != null) {
			if (f instanceof SearchFragment) {
				ts = ((SearchFragment)f).searchType;
			}
		}

		return ts;
	}

	/**
	 * Example: with initialSearchType 3, index 3 gets ourArgument and indexes 0 to 2 get "".
	 */
	private String getTabArgument(int askedTabIndex, String ourArgument) {
		if (askedTabIndex == initialSearchType) return ourArgument;
		else return "";
	}

	/**
	 * Returns title only when it exactly equals a registered tab name. Null, empty or unknown
	 * titles give "".
	 */
	private String findTabName(String title) {
		if (title != null) {
			if (title.length() > 0) {
				for (int i = 0; i < tabNames.size(); i++) {
					String name = tabNames.get(i);
					if (title.equals(name)) return name;
				}
			}
		}

		return "";
	}

	/**
	 * initTabs must run first, because the pager branch needs the adapter and history it creates.
	 * The map holds only the non-empty initial strings and is used by the non-pager launch.
	 */
	private void setupAndSelectTab() {
		initTabs();
		HashMap<String, String> tmap = new HashMap<>();

		if (initialSearchString.length() > 0) {
			tmap.put("search_fragment_search_string", initialSearchString);
		}

		if (initialCheckboxString.length() > 0) {
			tmap.put("search_fragment_checkbox_string", initialCheckboxString);
		}

		if (usePager) {
			// currentPage is set before the jump, so if the pager reports the selection, the page
			// recorded as left is the initial one rather than -1. goBack skips such entries when
			// they equal the current page.
			currentPage = initialSearchType;
			viewPager.setCurrentItem(currentPage, true);
		}
		else {
			launchTab(getSearchTypeTitle(initialSearchType), 0, tmap, true);
		}
	}

	/**
	 * Maps the page index to its header, keeping the previous header for an unknown index.
	 * Listeners are notified even when the title has not changed.
	 */
	public void onPageSelected(int position) {
		String title;

		switch (position) {
			case 0:
				title = ELEMENTS_TITLE;
				break;

			case 1:
				title = "В переписках";
				break;

			case 2:
				title = "В каналах";
				break;

			case 3:
				title = "В пометках";
				break;

			default:
				title = currentTitle;
				break;
		}

		currentTitle = title;

		notifyStateChanged();
	}

	/**
	 * hint is compared with the four localized tab labels, and an unmatched hint leaves
	 * currentTitle unchanged. In pager mode only the title is updated. Otherwise the visible tab
	 * is also moved to hint when hint does not start with the current key.
	 */
	public void updateTitleForTab(String hint) {
		// определение поисковой панели, для текущей вкладки, для формирования правильного заголовка активити

		if (usePager) {
			String title;
			if (hint.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
				title = ELEMENTS_TITLE;
			} else if (hint.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
				title = "В переписках";
			} else if (hint.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
				title = "В каналах";
			} else if (hint.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
				title = "В пометках";
			} else {
				return;
			}

			currentTitle = title;
 		}
 		else if (tabHost != null) {
			String s;
			if (useTabsController) s = tabsController.getCurrentKey();
			else s = tabHost.getCurrentTabTag();
			// If no current key is known, s is empty and every hint starts with it, so no tab
			// switch happens.
			s = StringUtils.orDefault(s, "");
			if (hint != null) {
				if (!hint.startsWith(s)) {
					String title = findTabName(hint);
					if (title.length() > 0) {
						if (useTabsController) {
							if (tabsController != null) {
								tabsController.selectKey(title);
							}
						}
						else {
							// Set before switching, so the TabHost listener consumes the flag
							// instead of calling launchTab.
							ignoreTabChange = true;
							tabHost.setCurrentTabByTag(title);
						}
					}
				}
			}

			if (hint.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
				s = ELEMENTS_TITLE;
			}
			else if (hint.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
				s = "В переписках";
			}
			else if (hint.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
				s = "В каналах";
			}
			else if (hint.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
				s = "В пометках";
			}
			else {
				return;
			}

			currentTitle = s;
		}
		else {
			Logger.warn("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.orDefault(hint, "(null)")));
		}
	}

	/**
	 * Resolves title to a type 0 to 3 by comparing it with the localized labels, and ignores other
	 * titles. Each launch sends the type, the default element as "type:id" and any tmap entries to
	 * the page. The pager branch hands these to the page fragment and jumps to it. The other
	 * branch reuses the fragment tagged with title, or creates a SearchFragment, then swaps it
	 * into the container through a back-stack transaction.
	 */
	public synchronized void launchTab(String title, int val, HashMap<String, String> tmap, boolean force) {
		int ts = -1;
		if (title.equals(StringUtils.getString(activity, R.string.action_global_search_elements))) {
			ts = 0;
		}
		else if (title.equals(StringUtils.getString(activity, R.string.action_global_search_messages))) {
			ts = 1;
		}
		else if (title.equals(StringUtils.getString(activity, R.string.action_global_search_forums))) {
			ts = 2;
		}
		else if (title.equals(StringUtils.getString(activity, R.string.action_global_search_marks))) {
			ts = 3;
		}

		if (usePager) {
			if ((viewPager != null) && (pagerAdapter != null)) {
				if (ts >= 0) {
					Bundle args = new Bundle();
					BundleUtils.putInt(args, "search_fragment_type", ts);

					if (defaultElement != null) {
						BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
					}

					if (tmap != null) {
						for (Map.Entry<String, String> s : tmap.entrySet()) {
							BundleUtils.putString(args, s.getKey(), s.getValue());
						}
					}

					// Reuses the adapter's fragment for that page, asking getItem only when
					// findFragment returns none.
					BaseFragment f = (BaseFragment)pagerAdapter.findFragment(ts);
					if (f == null) {
						f = (BaseFragment)pagerAdapter.getItem(ts);
					}
					if (f != null) f.setSavedArgs(args);

					// Jumps without animation, then updates the header from title.
					viewPager.setCurrentItem(ts, false);
					updateTitleForTab(title);
				}
			}
		}
		else {
			try {
				androidx.fragment.app.FragmentManager fm = getFragmentManager();

				// The fragment already in the container is detached below, whichever tab it
				// belongs to.
				androidx.fragment.app.Fragment previousFragment = fm.findFragmentById(fragmentContainerId);
				boolean hadFrag = (previousFragment != null);
				androidx.fragment.app.Fragment f = fm.findFragmentByTag(title);
				boolean hasFrag = (f != null);

				if ((!hasFrag) &&
						(ts == 0 ||
								ts == 1 ||
								ts == 2 ||
								ts == 3)) {
					f = new SearchFragment();
				}

				if ((f != null) && (f instanceof BaseFragment)) {
					((BaseFragment)f).setMessageCallback(new BaseFragment.OnResultListener() {
						@Override
						public void onResult(String hint) {
							if (BaseActivity.isAlive(activity)) {
								updateTitleForTab(hint);
							}
						}
					});

					((BaseFragment)f).setFinishCallback(new BaseFragment.OnCompleteListener() {
						@Override
						public void onComplete() {
							if (BaseActivity.isAlive(activity)) {
								notifyStateChanged();
							}
						}
					});
				}

				if (f != null) {
					Bundle args = new Bundle();
					BundleUtils.putInt(args, "search_fragment_type", ts);

					if (defaultElement != null) {
						BundleUtils.putString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getType(), ':', defaultElement.getId()));
					}

					if (tmap != null) {
						for (Map.Entry<String, String> s : tmap.entrySet()) {
							BundleUtils.putString(args, s.getKey(), s.getValue());
						}
					}

					f.setArguments(args);
				}

				if (f != null) {
					androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();

					if (hadFrag) {
						transaction.detach(previousFragment);
					}

					if (!hasFrag) {
						// A new fragment is added with title as its tag, which is what
						// findFragmentByTag looks up on the next launch of this tab.
						transaction.add(fragmentContainerId, f, title);
						transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					}
					else {
						transaction.attach(f);
					}

					transaction.addToBackStack(BaseActivity.transitionFor(title, force));

					transaction.commit();
					// Runs the commit at once, so the new fragment is in the container before this
					// method returns.
					fm.executePendingTransactions();
				}
			} catch (Exception e) {
				// Failures, including a null fragment manager, are logged and otherwise swallowed.
				Logger.logException(e);
				Logger.warn("GSA", "launchFragment exception " + e.getMessage());
			}
		}
	}

	public void notifyStateChanged() {
		if (stateListener != null) {
			stateListener.onStateChanged();
		}
	}

	/**
	 * Stack.pop throws EmptyStackException on an empty history, so callers must know at least one
	 * entry remains.
	 */
	public void popPageHistory() {
		if (pageHistory != null) {
			pageHistory.pop();
		}
	}

	/**
	 * Returns true only if the pager moved to an earlier page. Entries that are negative or equal
	 * to the current page are discarded. For example, history [0,2,2] with page 2 showing pops
	 * both 2s and moves to 0, leaving an empty stack.
	 */
	public boolean goBack() {
		if (!usePager) return false;
		if ((pageHistory == null) || (pageHistory.size() == 0)) return false;
		if (viewPager == null) return false;
		// Stops the resulting page change from being pushed back onto the history.
		skipNextPageRecord = false;

		try {
			Integer page = pageHistory.pop();
			while ((page < 0 || page == viewPager.getCurrentItem()) && pageHistory.size() > 0) page = pageHistory.pop();
			if (page >= 0 && page != viewPager.getCurrentItem()) {
				viewPager.setCurrentItem(page, true);
				return true;
			}
			else {
				// No earlier page was found, so recording is re-armed for later user changes.
				skipNextPageRecord = true;
			}
		}
		catch (Exception e) {}

		return false;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// The available width can change with the configuration, so tab sizes are recomputed.
		invalidateTabsWidth();
	}

	public void saveState(Bundle state) {
		if (state == null) return;
		BundleUtils.putInt(state, "global_search_type", getCurrentSearchType());
		BundleUtils.putString(state, "global_search_string",
				getFragmentSearchString());
		BundleUtils.putString(state, "global_checkbox_string",
				getFragmentCheckboxString(initialCheckboxString));
		if (defaultElement != null)
			BundleUtils.putString(state, "GLOBAL_SEARCH_DEFAULT_ELEMENT",
					Element.serialize(defaultElement));
		// Uses the form that initTabs parses with StringUtils.parseStack when handed back as
		// savedPageHistory.
		BundleUtils.putString(state, "GLOBAL_SEARCH_PAGE_HISTORY",
				StringUtils.stackToString(pageHistory));
	}

	public String getCurrentTitle() {
		return currentTitle;
	}

	public int getScreenWidth() {
		// A supplied WidthProvider takes precedence over the activity's screen width.
		if (widthProvider != null) return widthProvider.getWidth();

		return activity.getScreenSize().x;
	}

	public String getFragmentCheckboxString(String current) {
		Fragment f = getCurrentFragment();
		// Without a current SearchFragment, the given value is returned unchanged.
		if ((f != null) && (f instanceof SearchFragment)) return ((SearchFragment)f).checkboxString(current);
		return current;
	}

	public String getFragmentTitle() {
		Fragment f = getCurrentFragment();
		return BaseFragment.describeFragment(f);
	}

	public String getFragmentSearchString() {
		Fragment f = getCurrentFragment();
		if ((f != null) && (f instanceof SearchFragment)) return ((SearchFragment)f).searchString();
		return "";
	}

	/**
	 * Unknown types fall back to the elements label, matching searchTypeToName.
	 */
	public String getSearchTypeTitle(int searchType) {
		int id;

		switch (searchType) {
			case 1:
				id = R.string.action_global_search_messages;
				break;

			case 2:
				id = R.string.action_global_search_forums;
				break;

			case 3:
				id = R.string.action_global_search_marks;
				break;

			default:
			case 0:
				id = R.string.action_global_search_elements;
				break;
		}

		return activity.getString(id);
	}

	public androidx.fragment.app.FragmentManager getFragmentManager() {
		// A null result from the provider is not cached, so the provider is asked again on the
		// next call.
		if (fragmentManager == null) {
			if (fragmentManagerProvider != null) {
				fragmentManager = fragmentManagerProvider.provide();
			}
		}

		return fragmentManager;
	}
}
