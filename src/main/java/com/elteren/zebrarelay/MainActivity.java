/*
 * Runs the app's single-screen interface, in which a fixed top bar and footer frame a scrolling
 * page whose content area is cleared and rebuilt each time a section is shown. Sections are plain
 * strings that renderSection routes to their panels, after guard checks that can redirect to home
 * or to the account form. showSection pushes the current section, or a home sentinel, onto a
 * history stack that the on-screen back button and the system back key pop. A hidden admin mode is
 * toggled by tapping the logo and confirmed asynchronously. Preference changes, pauses, memory
 * trims and remote policy updates all re-check it and leave admin-only sections once it is lost,
 * while a two-minute exception keeps it alive while an external file picker is open for the tariff
 * admin panel.
 */
package com.elteren.zebrarelay;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view is created in code rather than inflated from layouts, and view dimensions in
 * density-independent pixels pass through dp() before use.
 */
public final class MainActivity extends FixedScaleActivity {
private static final int ORANGE=Color.rgb(245,124,0);
private static final int GREEN=Color.rgb(46,125,50);
private static final int RED=Color.rgb(198,40,40);
private static final int BLACK=Color.rgb(24,24,24);
private static final int GRAY=Color.rgb(96,96,96);
private static final int LIGHT_GRAY=Color.rgb(238,238,238);
private static final int APP_BACKGROUND=NativeStyle.PAGE;
/**
 * pageLayout only wraps sectionContent. Its bottom padding switches between 16, 56 and 64 dp, so
 * the floating buttons drawn over the scroll view do not cover the end of a page. sectionContent
 * is the container that every section render and showHome empties and refills.
 */
private LinearLayout pageLayout;
private LinearLayout sectionContent;
private LinearLayout assistantNavigation;
private LinearLayout usersTools;
private ImageButton scrollTopButton;
/**
 * ArrayDeque rejects null elements, so home is recorded in the history under this sentinel rather
 * than as null.
 */
private static final String HOME_HISTORY_ENTRY="__HOME__";
/**
 * Back-navigation stack of section titles. Only showSection pushes and only
 * navigateToPreviousSection and returnToSimulator pop. Redirects inside renderSection and
 * onRemoteLogout never push, so the sections they redirect to never show up as back-navigation
 * targets.
 */
private final Deque<String> sectionHistory=new ArrayDeque<>();
private ScrollView pageScroll;
/**
 * Title of the section on screen. It is null only while the home grid is shown, and onBackPressed
 * relies on that to decide whether to leave the activity.
 */
private String currentSection;
private ImageButton adminButton;
/**
 * adminMode is the toggled state. adminAccountEligible caches whether the stored account is
 * verified and not waiting for delegation; refreshAdminAccount recomputes it, and the other admin
 * checks read the cached value.
 */
private boolean adminMode;
private boolean adminAccountEligible;
/**
 * adminCheckPending makes logo taps do nothing while a server admin check is running.
 * adminCheckGeneration is bumped whenever a running check must be disregarded, so a late callback
 * carrying an older number is ignored.
 */
private boolean adminCheckPending;
private int adminCheckGeneration;
/**
 * Tap counter and the elapsedRealtime of the first tap in the current five-tap window.
 */
private int adminTaps;
private long adminTapStart;
/**
 * A launching intent may carry a section title under this key, and onCreate opens it on top of the
 * home screen.
 */
public static final String EXTRA_OPEN_SECTION="open_section";
/**
 * The handler is tied to the main looper, so the picker timeout runs on the UI thread alongside
 * every other change to admin state.
 */
private final Handler adminPdfHandler=new Handler(Looper.getMainLooper());
private final Runnable adminPdfTimeout=this::expireAdminPdfSelection;
/**
 * Deadline in elapsedRealtime milliseconds for the file-picker exception. 0 means no exception is
 * active, and expireAdminPdfSelection and onResume test for that value.
 */
private long adminPdfDeadline;
/**
 * Any change in the access preferences re-evaluates admin eligibility, so editing or clearing the
 * account while the activity is alive drops admin mode immediately.
 */
private final SharedPreferences.OnSharedPreferenceChangeListener adminAccountListener=(preferences,key)->refreshAdminAccount();

/**
 * Builds the view tree, renders home, and only then applies the intent's requested section, so
 * that section lands on top of a HOME history entry. The preference listener is registered before
 * the first refreshAdminAccount, so later changes are not missed.
 */
@Override public void onCreate(Bundle savedInstanceState){
super.onCreate(savedInstanceState);
LinearLayout root=new LinearLayout(this);
root.setOrientation(LinearLayout.VERTICAL);
root.setBackgroundColor(APP_BACKGROUND);
FrameLayout topBar=new FrameLayout(this);
topBar.setPadding(dp(6),0,dp(6),0);topBar.setBackgroundColor(BLACK);
// The menu button passes itself as the anchor, and showMenu drops its popup below the
// button's parent, which is the top bar.
topBar.addView(iconButton(R.drawable.ic_menu,"Abrir menú",this::showMenu),new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.LEFT|Gravity.BOTTOM));
ImageView logo=new ImageView(this);
logo.setImageResource(R.drawable.acotransporte_header_logo);
logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
logo.setContentDescription("Asociación Ejemplo");
// The logo doubles as the hidden admin switch; see onAdminLogoTap.
logo.setOnClickListener(view->onAdminLogoTap());
topBar.addView(logo,new FrameLayout.LayoutParams(dp(80),dp(60),Gravity.CENTER));
// Stays GONE until an admin check succeeds. Its listener checks adminMode again, so a click
// arriving after admin mode was dropped does nothing.
adminButton=iconButton(android.R.drawable.ic_lock_lock,"Administración",view->{if(adminMode)showSection("ADMINISTRACION");});
adminButton.setVisibility(View.GONE);
FrameLayout.LayoutParams adminParams=new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.RIGHT|Gravity.BOTTOM);
adminParams.rightMargin=dp(44);
topBar.addView(adminButton,adminParams);
// The account button always routes to the access form through showSection, so back returns to the
// section the user was in.
ImageButton accountButton=new AccountProfileButton(this);
accountButton.setOnClickListener(view->showSection("CONFIGURACIÓN DeCA"));
topBar.addView(accountButton,new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.RIGHT|Gravity.BOTTOM));
root.addView(topBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(66)));
pageLayout=new LinearLayout(this);pageLayout.setOrientation(LinearLayout.VERTICAL);pageLayout.setPadding(dp(16),dp(8),dp(16),dp(16));
pageScroll=new ScrollView(this);
pageScroll.setFillViewport(true);pageScroll.addView(pageLayout);
FrameLayout contentFrame=new FrameLayout(this);
contentFrame.addView(pageScroll,new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
assistantNavigation=new LinearLayout(this);
assistantNavigation.setOrientation(LinearLayout.HORIZONTAL);assistantNavigation.setGravity(Gravity.CENTER_VERTICAL);
assistantNavigation.setVisibility(View.GONE);
FrameLayout.LayoutParams assistantParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.END);
assistantParams.setMargins(0,0,dp(16),dp(4));
// Back/home buttons sit bottom-right, user tools bottom-left and scroll-to-top bottom-centre, each
// layered over the scroll view inside the same FrameLayout.
contentFrame.addView(new KeyboardNavigation(assistantNavigation),assistantParams);
usersTools=new LinearLayout(this);usersTools.setOrientation(LinearLayout.HORIZONTAL);
usersTools.setVisibility(View.GONE);
FrameLayout.LayoutParams usersToolsParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.START);
usersToolsParams.setMargins(dp(16),0,0,dp(4));
contentFrame.addView(new KeyboardNavigation(usersTools),usersToolsParams);
scrollTopButton=new ImageButton(this);
scrollTopButton.setImageResource(R.drawable.ic_scroll_top);
scrollTopButton.setContentDescription("Volver al comienzo");scrollTopButton.setBackgroundColor(Color.TRANSPARENT);
scrollTopButton.setScaleType(ImageView.ScaleType.FIT_END);scrollTopButton.setPadding(dp(11),dp(20),dp(11),0);
scrollTopButton.setVisibility(View.GONE);
scrollTopButton.setOnClickListener(view->pageScroll.smoothScrollTo(0,0));
FrameLayout.LayoutParams scrollTopParams=new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
scrollTopParams.bottomMargin=dp(4);contentFrame.addView(new KeyboardNavigation(scrollTopButton),scrollTopParams);
// The scroll-to-top button only appears once the page has been scrolled down.
pageScroll.setOnScrollChangeListener((view,x,y,oldX,oldY)->scrollTopButton.setVisibility(y>dp(32)?View.VISIBLE:View.GONE));
// A height of 0 with weight 1 lets the content frame take whatever height the 66 dp top bar and
// the 34 dp footer leave.
root.addView(contentFrame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
root.addView(createFooter(),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(34)));
sectionContent=new LinearLayout(this);sectionContent.setOrientation(LinearLayout.VERTICAL);
pageLayout.addView(sectionContent,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
// If the account needs delegation, showHome renders the access form instead of the home grid.
showHome();
SystemBars.protect(this,root);
setContentView(root);
SecureDcaSettings.accessPreferences(this).registerOnSharedPreferenceChangeListener(adminAccountListener);
refreshAdminAccount();
String openSection=getIntent().getStringExtra(EXTRA_OPEN_SECTION);
// Going through showSection records HOME (or the access form, if home redirected) as the back
// target before the requested section is rendered.
if(openSection!=null)showSection(openSection);
NoticeManager.start(this);
UpdateManager.checkOnStartup(this);
}

/**
 * Drops admin mode and clears the whole back history, then renders the access form directly, so
 * back from it ends at home rather than at a section opened before logout.
 */
void onRemoteLogout(){
adminMode=false;
if(adminButton!=null)adminButton.setVisibility(View.GONE);
sectionHistory.clear();
renderSection("CONFIGURACIÓN DeCA");
}

private void showHome(){
// When the admin simulator panel intercepts the leave, this method returns and is handed to the
// panel as the action to run later.
if(confirmSimulatorLeave(this::showHome))return;
// A pending delegation pins the user on the access form; it is re-rendered only when it is not
// already on screen, so any input in it is kept.
if(SecureDcaSettings.needsDelegation(this)){
if(!"CONFIGURACIÓN DeCA".equals(currentSection))renderSection("CONFIGURACIÓN DeCA");
return;
}
// Clears the history because home is the root. Later showSection calls push HOME_HISTORY_ENTRY,
// because currentSection is null here.
pageLayout.setGravity(Gravity.TOP);sectionHistory.clear();currentSection=null;
hideAssistantNavigation();
// This runs after hideAssistantNavigation, which had reset the bottom padding to 16 dp; home keeps
// 64 dp below the grid instead.
pageLayout.setPadding(dp(16),dp(8),dp(16),dp(64));sectionContent.removeAllViews();pageScroll.scrollTo(0,0);
// INVISIBLE keeps the header's space in the layout while hiding it, so the grid starts at the same
// offset it would have under a visible section title. The grid also receives this header and the
// scroll view.
View header=helpSection("ADMINISTRACION",new String[0],false);
header.setVisibility(View.INVISIBLE);
sectionContent.addView(header);
// Grid callbacks in order: open the web view when a verified account exists, or otherwise the
// access form; open the assistant; and flip the stored visual-adjustments flag to the opposite of
// its current value.
sectionContent.addView(new AdminButtonGrid(this,pageScroll,header,()->{
if(SecureDcaSettings.hasVerifiedAccount(this))startActivity(new Intent(this,DcaWebActivity.class));
else showSection("CONFIGURACIÓN DeCA");
},()->showSection("ASISTENTE"),()->DcaDisplaySettings.setVisualAdjustmentsEnabled(this,!DcaDisplaySettings.areVisualAdjustmentsEnabled(this)),true),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
}


/**
 * Records where the user came from before rendering. If the admin simulator intercepts the leave,
 * nothing is pushed and the same call is retried through the lambda.
 */
void showSection(String title){
if(confirmSimulatorLeave(()->showSection(title)))return;
sectionHistory.push(currentSection==null?HOME_HISTORY_ENTRY:currentSection);renderSection(title);
}

/**
 * Only admin mode on the tariff admin section with an eligible, verified, delegated account may
 * launch the picker; otherwise it returns false without starting anything. It returns true only
 * when an activity for the intent was actually started.
 */
boolean openAdminPdfSelector(Intent intent){
if(!adminMode||!adminAccountEligible||!"ADMIN_TARIFARIOS".equals(currentSection)||!SecureDcaSettings.hasVerifiedAccount(this)||SecureDcaSettings.needsDelegation(this))return false;
// Clears any earlier deadline and pending timeout before arming new ones, so only one timeout is
// ever queued.
clearAdminPdfException();
// Admin mode survives leaving the app for the file picker for two minutes at most.
adminPdfDeadline=SystemClock.elapsedRealtime()+120000L;
adminPdfHandler.postDelayed(adminPdfTimeout,120000L);
try{
// Request code PICK_PDF is the only one onActivityResult handles.
startActivityForResult(intent,TariffAdminPanel.PICK_PDF);
return true;
}catch(ActivityNotFoundException|SecurityException error){
// If no activity can take the intent, or launching it is refused, the exception is withdrawn at
// once, so admin mode is not kept alive for a picker that never opened.
clearAdminPdfException();
return false;
}
}

/**
 * Disarms the exception both ways: the deadline goes to 0 and the queued timeout is removed.
 */
private void clearAdminPdfException(){
adminPdfDeadline=0L;adminPdfHandler.removeCallbacks(adminPdfTimeout);
}

/**
 * The exception holds only while the deadline is still ahead and admin mode, eligibility and the
 * tariff admin section are all still in place.
 */
private boolean adminPdfExceptionValid(){
return adminPdfDeadline>SystemClock.elapsedRealtime()&&adminMode&&adminAccountEligible&&"ADMIN_TARIFARIOS".equals(currentSection);
}

/**
 * A deadline of 0 means nothing is pending, so repeated calls after a result or a clear do
 * nothing. Otherwise admin mode is dropped, and the user leaves the tariff admin section if they
 * are on it.
 */
private void expireAdminPdfSelection(){
if(adminPdfDeadline==0L)return;
clearAdminPdfException();adminMode=false;
if(adminButton!=null)adminButton.setVisibility(View.GONE);
if("ADMIN_TARIFARIOS".equals(currentSection))showHome();
}

/**
 * The framework delivers results before onResume. A normal return therefore clears the deadline
 * here, and the check in onResume then finds 0 and does nothing. A late or invalid return expires
 * admin mode instead of passing on the file.
 */
@Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
super.onActivityResult(requestCode,resultCode,data);
if(requestCode!=TariffAdminPanel.PICK_PDF)return;
if(!adminPdfExceptionValid()){expireAdminPdfSelection();return;}
clearAdminPdfException();
// Even with a valid exception, the result is forwarded only if admin mode, the verified account
// and the section still hold; it goes to every TariffAdminPanel child of the current page.
if(!adminMode||!SecureDcaSettings.hasVerifiedAccount(this)||!"ADMIN_TARIFARIOS".equals(currentSection))return;
for(int index=0;index<sectionContent.getChildCount();index++){
View child=sectionContent.getChildAt(index);
if(child instanceof TariffAdminPanel)((TariffAdminPanel)child).selected(resultCode,data);
}
}

/**
 * Guards run before anything is cleared. Admin-only titles fall back to home, titles that need an
 * account fall back to the access form, and a pending delegation allows only the access form. The
 * access form itself passes every guard, so the recursive calls cannot loop.
 */
private void renderSection(String title){
if("ADMIN_SIMULATOR".equals(title)&&(!adminMode||!SecureDcaSettings.hasVerifiedAccount(this))){showHome();return;}
// Sections that only need a verified account, such as the simulator and its settings, redirect to
// the access form rather than home.
if(("SIMULADOR".equals(title)||"SIMULATOR_SETTINGS".equals(title))&&!SecureDcaSettings.hasVerifiedAccount(this)){renderSection("CONFIGURACIÓN DeCA");return;}
if("ADMIN_DECA_URL".equals(title)&&(!adminMode||!SecureDcaSettings.hasVerifiedAccount(this))){showHome();return;}
if("ADMIN_TARIFARIOS".equals(title)&&(!adminMode||!SecureDcaSettings.hasVerifiedAccount(this))){showHome();return;}
if(("DeCA LOGS".equals(title)||"BUZÓN".equals(title))&&!SecureDcaSettings.hasVerifiedAccount(this)){renderSection("CONFIGURACIÓN DeCA");return;}
// The redirect is skipped when the access form is already current, which keeps the form and its
// input from being rebuilt.
if(!"CONFIGURACIÓN DeCA".equals(title)&&SecureDcaSettings.needsDelegation(this)){
if(!"CONFIGURACIÓN DeCA".equals(currentSection))renderSection("CONFIGURACIÓN DeCA");
return;
}
// Admin-only group: entering any of these without admin mode and a verified account goes home.
// NOTICIAS, unlike ADMIN_NOTICIAS, is not in this list and stays open to everyone.
if(("SOCIOS".equals(title)||"ACCESO".equals(title)||"ENCUESTAS".equals(title)||"AVISOS".equals(title)||"ADMINISTRACION".equals(title)||"NOTIFICACIONES".equals(title)||"ADMIN_NOTICIAS".equals(title)||"USUARIOS".equals(title)||"ADMIN_DECA_LOGS".equals(title)||"ADMIN_BUZON".equals(title))&&(!adminMode||!SecureDcaSettings.hasVerifiedAccount(this))){showHome();return;}
pageLayout.setGravity(Gravity.TOP);
pageLayout.setPadding(dp(16),dp(8),dp(16),dp(16));
// currentSection is set before the panels are built, so the async callbacks below can compare
// against it and drop work for a section the user has already left.
currentSection=title;
hideAssistantNavigation();
sectionContent.removeAllViews();
// Each section starts scrolled to the top, because the same ScrollView is reused for every page.
pageScroll.scrollTo(0,0);
if("ADMIN_SIMULATOR".equals(title)){
sectionContent.addView(helpSection("SIMULADOR",new String[0],false));
sectionContent.addView(new BillingAdminPanel(this));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("ADMIN_DECA_URL".equals(title)){
sectionContent.addView(helpSection("DeCA URL",new String[0],false));
sectionContent.addView(new DcaUrlAdminPanel(this));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("ADMIN_TARIFARIOS".equals(title)){
sectionContent.addView(helpSection("TARIFARIOS",new String[0],false));
sectionContent.addView(new TariffAdminPanel(this));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("CONFIGURACIÓN DeCA".equals(title)){
// The access title drops the bottom margin of both the section and its header, so the form or
// spinner sits directly under the title.
LinearLayout pageTitle=helpSection("ACCESO DeCA",new String[0],false);((LinearLayout.LayoutParams)pageTitle.getLayoutParams()).bottomMargin=0;
((LinearLayout.LayoutParams)pageTitle.getChildAt(0).getLayoutParams()).bottomMargin=0;
sectionContent.addView(pageTitle);
LinearLayout formHolder=new LinearLayout(this);formHolder.setOrientation(LinearLayout.VERTICAL);
sectionContent.addView(formHolder,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
ProgressBar loading=new ProgressBar(this);loading.setIndeterminateTintList(ColorStateList.valueOf(Color.BLACK));
LinearLayout.LayoutParams loadingParams=new LinearLayout.LayoutParams(dp(28),dp(28));loadingParams.gravity=Gravity.CENTER_HORIZONTAL;loadingParams.topMargin=dp(20);
formHolder.addView(loading,loadingParams);
// A spinner fills formHolder until loadAccessForm swaps in the real form from its UI callback.
loadAccessForm(formHolder);
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("SIMULATOR_SETTINGS".equals(title)){
sectionContent.addView(helpSection("MIS TARIFAS",new String[0],false));
sectionContent.addView(new PersonalTariffPanel(this));
// Back from the tariff settings goes through returnToSimulator rather than the history stack.
showAssistantNavigation(v->returnToSimulator(),true);
}else if("SIMULADOR".equals(title)){
sectionContent.addView(helpSection("SIMULADOR",new String[0],false));
sectionContent.addView(new BillingPanel(this));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("TARIFARIOS".equals(title)){
LinearLayout pageTitle=helpSection("TARIFARIO",new String[0],false);((LinearLayout.LayoutParams)pageTitle.getLayoutParams()).bottomMargin=0;
sectionContent.addView(pageTitle);
// The supplier is asked for its value at call time, so the tariff panel sees admin mode as it
// stands when it asks, not as it stood when it was built.
sectionContent.addView(new TariffPanel(this,()->adminMode&&SecureDcaSettings.hasVerifiedAccount(this)));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("DIRECTRICES".equals(title)){
sectionContent.addView(helpSection("DIRECTRICES",new String[0],false));
sectionContent.addView(new DirectivesPanel(this));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("INFO".equals(title)||"SOCIOS".equals(title)||"ACCESO".equals(title)||"ENCUESTAS".equals(title)||"AVISOS".equals(title)){
sectionContent.addView(helpSection(title,new String[0],false));
if("INFO".equals(title))sectionContent.addView(new HomeInfoPanel(this));
if("ACCESO".equals(title))sectionContent.addView(new AccessAdminPanel(this));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("BUZÓN".equals(title)||"ADMIN_BUZON".equals(title)){
sectionContent.addView(helpSection("BUZÓN",new String[0],false));
sectionContent.addView(new MailboxPanel(this,"ADMIN_BUZON".equals(title)));
showAssistantNavigation(v->navigateToPreviousSection(),true);
// This runs after showAssistantNavigation set 64 dp, so the mailbox ends up with 56 dp of bottom
// padding; swapping the two calls would leave 64.
if("BUZÓN".equals(title))pageLayout.setPadding(dp(16),dp(8),dp(16),dp(56));
}else if("ADMIN_DECA_LOGS".equals(title)){
sectionContent.addView(helpSection("DeCA LOGS",new String[0],false));
sectionContent.addView(new AdminDcaLogsPanel(this));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("NOTIFICACIONES".equals(title)||"ADMIN_NOTICIAS".equals(title)){
boolean newsAdminMode="ADMIN_NOTICIAS".equals(title);
sectionContent.addView(helpSection(newsAdminMode?"NOTICIAS":"NOTIFICACIONES",new String[0],false));
sectionContent.addView(new NotificationEditor(this,newsAdminMode));
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("ADMINISTRACION".equals(title)||"USUARIOS".equals(title)||"NOTICIAS".equals(title)||"AJUSTES".equals(title)||"DESCARGAS".equals(title)||"ACOTRANSPORTE".equals(title)||"DeCA LOGS".equals(title)){
sectionContent.addView(helpSection(title,new String[0],false));
if("ADMINISTRACION".equals(title)){
View header=sectionContent.getChildAt(0);
// The admin grid's three callbacks open notifications, news administration and users. It receives
// the title view just added at child 0 as its header.
AdminButtonGrid adminButtons=new AdminButtonGrid(this,pageScroll,header,()->showSection("NOTIFICACIONES"),()->showSection("ADMIN_NOTICIAS"),()->showSection("USUARIOS"));
sectionContent.addView(adminButtons,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
}
// Users and news pages tighten the title spacing to 10 dp below the section and none below the
// header.
if("USUARIOS".equals(title)||"NOTICIAS".equals(title)){
LinearLayout pageTitle=(LinearLayout)sectionContent.getChildAt(0);
((LinearLayout.LayoutParams)pageTitle.getLayoutParams()).bottomMargin=dp(10);
((LinearLayout.LayoutParams)pageTitle.getChildAt(0).getLayoutParams()).bottomMargin=0;
}
if("NOTICIAS".equals(title))addNewsFeed();
if("DeCA LOGS".equals(title))sectionContent.addView(new DcaLogsPanel(this));
if("ACOTRANSPORTE".equals(title))addAssociationContent();
if("USUARIOS".equals(title)){
usersTools.removeAllViews();
// The two tool buttons start without listeners. The refresh button is handed to UsersPanel, and
// the search button goes to bindSearch together with the FrameLayout that hosts the scroll view.
ImageButton searchButton=assistantNavigationButton(R.drawable.ic_search,"Buscar usuarios",null);
ImageButton refreshButton=assistantNavigationButton(R.drawable.ic_users_refresh,"Actualizar lista",null);
usersTools.addView(refreshButton,new LinearLayout.LayoutParams(dp(44),dp(44)));
LinearLayout.LayoutParams searchParams=new LinearLayout.LayoutParams(dp(44),dp(44));searchParams.leftMargin=dp(8);
usersTools.addView(searchButton,searchParams);
usersTools.setVisibility(View.VISIBLE);
UsersPanel usersPanel=new UsersPanel(this,refreshButton);
sectionContent.addView(usersPanel);
usersPanel.bindSearch(searchButton,(FrameLayout)pageScroll.getParent());
}
showAssistantNavigation(v->navigateToPreviousSection(),true);
}else if("ASISTENTE".equals(title)){
sectionContent.addView(assistantHeading());
LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);
sectionContent.addView(body,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
// The assistant swaps screens inside this body container without going through renderSection, so
// its steps never enter the section history.
showAssistantStart(body);
}else if("ENTREGAS".equals(title)){
sectionContent.addView(helpSection("ENTREGAS",new String[]{
"Leer ‘EN REPARTO’ todos los albaranes dentro de las instalaciones de Logística Ejemplo. Si no se procede de esta manera, estamos expuestos a posibles sanciones por parte de la autoridad competente.",
"Leer en ‘ENTREGAS’ todos los albaranes en el momento y lugar de la entrega.",
"IMPORTANTE: No se puede sacar a reparto ninguna expedición que no esté completa. Se debe informar al encargado de almacén."
},false));
}else if("RECOGIDAS".equals(title)){
sectionContent.addView(helpSection("RECOGIDAS",new String[]{
"Si la recogida NO ESTÁ ASIGNADA en la PDA, NO se puede recoger, salvo que la mercancía tenga albarán web (mecanizado e impreso), en cuyo caso SÍ se puede recoger.",
"Si la recogida ESTÁ ASIGNADA en la PDA pero la mercancía no tiene albarán web, debemos hacer un albarán manual y escanearlo con la PDA.",
"Escanear siempre las ETIQUETAS si existen. En caso contrario, leer los albaranes."
},false));
sectionContent.addView(helpSection("RECOGIDAS FIJAS NO CLIENTE WEB",new String[]{
"Comunicar al cliente la OBLIGACIÓN DE INFORMAR debidamente a Logística Ejemplo de las expediciones disponibles.",
"En caso de que el cliente OMITA la obligación de informar debidamente, NO se podrá pasar a recoger.",
"Aconsejar al cliente que se haga cliente web y recordarle sus ventajas: facilidad de uso, funcionamiento sencillo y un descuento del 3 %.",
"Informar a la oficina de que este cliente ya está debidamente informado.",
"A partir de este momento, si el cliente NO INFORMA debidamente de las expediciones disponibles, NO se pasará a recoger."
},false));
}else if("VIAJES".equals(title)){
sectionContent.addView(helpSection("VIAJES",new String[]{
"Acceder al ‘DeCA’ desde la pestaña principal de la APP.",
"Una vez en la web, pulsar sobre el botón ‘VIAJES’.",
"Dentro de la pestaña de viajes, pulsar sobre el botón ‘CREAR VIAJE’."
},false));
sectionContent.addView(helpSection("VIAJE POR AGRUPACIÓN DE RECOGIDA",new String[]{
"En la casilla de ORIGEN, pulsa para abrir el desplegable y selecciona el punto de recogida (cliente) o punto de carga (delegación) correspondiente.",
"En la casilla de DESTINO, pulsa para abrir el desplegable y selecciona el destino correspondiente.",
"En la casilla de BULTOS, introduce el número de bultos/palés.",
"En la casilla de PESO, introduce un peso total aproximado en kilogramos.",
"Pulsar el botón ‘CREAR VIAJE’."
},false));
// The no-argument overload supplies the default example values.
sectionContent.addView(exampleSection());
}else if("ENLACES".equals(title)){
sectionContent.addView(helpSection("ENLACES",new String[]{
"Acceder al ‘DeCA’ desde la pestaña principal de la APP.",
"Una vez en la web, pulsar sobre el botón ‘VIAJES’.",
"Dentro de la pestaña de viajes, pulsar sobre el botón ‘CREAR VIAJE’."
},false));
sectionContent.addView(helpSection("VIAJE ENTRE DELEGACIONES",new String[]{
"En la casilla de ORIGEN, pulsa para abrir el desplegable y selecciona la delegación de origen correspondiente.",
"En la casilla de DESTINO, pulsa para abrir el desplegable y selecciona la delegación de destino correspondiente.",
"En la casilla de BULTOS, introduce el número de bultos/palés.",
"En la casilla de PESO, introduce un peso total aproximado en kilogramos.",
"Pulsar el botón ‘CREAR VIAJE’."
},false));
// The same example layout, filled with explicit values for a trip between branches.
sectionContent.addView(exampleSection("D60-Beasain","D10-Hernani","14","650"));
}else if("CONTROL".equals(title)){
// Passing true makes the first item an unnumbered lead-in, so numbering starts at 1 on the second
// item.
sectionContent.addView(helpSection("CONTROL POLICIAL",new String[]{
"Si la autoridad competente nos para y nos solicita el DeCA de la mercancía:",
"ACCEDEMOS a nuestro DeCA desde nuestro terminal, pulsando el botón DeCA de la APP.",
"Una vez dentro de la web de nuestro DeCA, BUSCAMOS la entrega/recogida solicitada por el agente.",
"PULSAMOS sobre la entrega/recogida correspondiente.",
"Se nos abrirá una nueva pestaña con la INFORMACIÓN SOLICITADA por el agente.",
"MOSTRAR el código QR al agente para que proceda a escanearlo.",
"Si se nos pide el DeCA de más mercancía, REPETIR los pasos con la nueva consulta."
},true));
}
// The static help pages get their back/home controls here, after the chain, because their branches
// do not add them.
if("ENTREGAS".equals(title)||"RECOGIDAS".equals(title)||"VIAJES".equals(title)||"ENLACES".equals(title)||"CONTROL".equals(title)){
showAssistantNavigation(v->navigateToPreviousSection(),true);}
}

/**
 * Reads the stored access settings on a background thread, then builds the form on the UI thread.
 * The snapshot is discarded if the page changed meanwhile or the preferences moved, in which case
 * the load restarts with the same holder.
 */
private void loadAccessForm(LinearLayout existingHolder){
Context context=getApplicationContext();
new Thread(()->{
Map<String,?> rawSettings=SecureDcaSettings.accessPreferences(context).getAll();
DcaCredentials settings=SecureDcaSettings.load(context);
// The flag must be a stored Boolean TRUE (any other value counts as unverified), and username,
// password and licence plate must all be non-empty.
boolean verified=Boolean.TRUE.equals(rawSettings.get("access_verified"))&&!settings.username.isEmpty()&&!settings.password.isEmpty()&&!settings.licensePlate.isEmpty();
runOnUiThread(()->{
// Stops if the activity is going away, or if the holder is no longer on the page, or another
// section has replaced the access form since the thread started.
if(isFinishing()||isDestroyed()||existingHolder.getParent()!=sectionContent||!"CONFIGURACIÓN DeCA".equals(currentSection))return;
// If the preferences changed while the thread was running, the snapshot is stale; loading again
// lets the form start from current data.
if(!rawSettings.equals(SecureDcaSettings.accessPreferences(context).getAll())){
loadAccessForm(existingHolder);return;}
boolean cleanupPending=DeviceRegistry.isCleanupPending(context);
// While a device cleanup is pending, the form starts from empty username, password and plate plus
// a fixed default URL instead of the stored values, and never as verified.
DcaCredentials initialSettings=cleanupPending?new DcaCredentials("","","","https://deca.example:8558"):settings;
existingHolder.removeAllViews();
boolean initiallyVerified=verified&&!cleanupPending;
// The callback given to the form hides the soft keyboard for this window before navigating back.
existingHolder.addView(new DcaSettingsForm(this,()->{
((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(sectionContent.getWindowToken(),0);
navigateToPreviousSection();},initialSettings,initiallyVerified));
});
},"deca-access-load").start();}

private void addAssociationContent(){
ImageView logo=new ImageView(this);
logo.setImageResource(R.drawable.acotransporte_header_logo);
logo.setContentDescription("Logo de Asociación Ejemplo");
logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
LinearLayout.LayoutParams logoParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(180));
logoParams.setMargins(0,dp(6),0,dp(22));sectionContent.addView(logo,logoParams);
// labels and urls are parallel arrays; index i of one pairs with index i of the other.
String[] labels={"WEB","CONTACTO"};
String[] urls={"https://association.example","https://association.example/contacto/"};
for(int index=0;index<labels.length;index++){
// Copied into a local so each button's lambda captures its own URL.
String url=urls[index];

Button button=button(labels[index],view->openAssociationWebsite(url));button.setTypeface(Typeface.DEFAULT,Typeface.BOLD);button.setGravity(Gravity.CENTER);
button.setPadding(dp(12),dp(8),dp(12),dp(8));button.setMaxLines(1);
// The single-line label shrinks from 18 sp down to 12 sp in 1 sp steps when it would not fit the
// button width.
button.setAutoSizeTextTypeUniformWithConfiguration(12,18,1,android.util.TypedValue.COMPLEX_UNIT_SP);
LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48));
params.setMargins(0,0,0,dp(12));sectionContent.addView(button,params);
}
}


/**
 * CATEGORY_BROWSABLE restricts the intent to activities that accept browsable links. If none is
 * installed, the user gets a toast instead of a crash.
 */
private void openAssociationWebsite(String url){
Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
intent.addCategory(Intent.CATEGORY_BROWSABLE);
try{startActivity(intent);}
catch(ActivityNotFoundException error){
Toast.makeText(this,"No hay un navegador disponible para abrir este enlace.",Toast.LENGTH_LONG).show();
}
}

/**
 * Top-bar icons are tinted white to show on the black bar, with 11 dp padding, which leaves a 22
 * dp icon inside the 44 dp square.
 */
private ImageButton iconButton(int iconResource,String description,View.OnClickListener listener){ImageButton button=new ImageButton(this);button.setImageResource(iconResource);button.setContentDescription(description);button.setBackgroundColor(Color.TRANSPARENT);button.setColorFilter(Color.WHITE);button.setPadding(dp(11),dp(11),dp(11),dp(11));button.setOnClickListener(listener);return button;}
/**
 * The 76 dp bottom padding keeps the last news card clear of the floating navigation buttons.
 */
private void addNewsFeed(){LinearLayout newsFeed=new LinearLayout(this);newsFeed.setOrientation(LinearLayout.VERTICAL);newsFeed.setPadding(0,0,0,dp(76));sectionContent.addView(newsFeed);loadNewsFeed(newsFeed);}
/**
 * Shows a loading line, then fetches on a worker thread. A retry calls this method again with the
 * same container, which is emptied first.
 */
private void loadNewsFeed(LinearLayout newsFeed){newsFeed.removeAllViews();TextView loading=new TextView(this);loading.setText("Cargando noticias…");loading.setTextColor(BLACK);newsFeed.addView(loading);
new Thread(()->{JSONArray news=null;
// Any failure, from the network to a missing news array, leaves news null, and the UI treats that
// as a load error.
try{news=ContentApi.news().getJSONArray("news");}
catch(Exception ignored){}
// Navigating away empties sectionContent and detaches the feed, so a late result is dropped
// instead of being added to a page no longer shown.
final JSONArray result=news;runOnUiThread(()->{if(!newsFeed.isAttachedToWindow())return;newsFeed.removeAllViews();
if(result==null){TextView error=new TextView(this);error.setText("No se han podido cargar las noticias. Comprueba la conexión y que el servidor esté actualizado.");error.setTextColor(BLACK);newsFeed.addView(error);}
else if(result.length()==0){TextView empty=new TextView(this);empty.setText("No hay noticias publicadas.");empty.setTextColor(BLACK);newsFeed.addView(empty);}
else{SimpleDateFormat date=new SimpleDateFormat("dd/MM/yyyy",new Locale("es","ES"));for(int index=0;index<result.length();index++){JSONObject item=result.optJSONObject(index);if(item!=null)newsFeed.addView(newsCard(item.optString("title"),item.optString("message"),date.format(new Date(item.optLong("createdAt")*1000))));}}
// The retry button appears only after a failed load, not for an empty list.
if(result==null)newsFeed.addView(button("REINTENTAR",view->loadNewsFeed(newsFeed)));});
},"news-feed").start();}

private LinearLayout newsCard(String title,String text,String publishedAt){
LinearLayout card=new LinearLayout(this);
card.setOrientation(LinearLayout.VERTICAL);
card.setPadding(dp(16),dp(14),dp(16),dp(14));
card.setBackground(NativeStyle.surface(this,false));
LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
cardParams.setMargins(0,0,0,dp(16));card.setLayoutParams(cardParams);
TextView titleView=new TextView(this);
titleView.setText(title);titleView.setTextColor(BLACK);titleView.setTextSize(18);titleView.setMaxLines(1);
// The title stays on one line and shrinks from 18 sp to as little as 8 sp before it would be cut.
titleView.setAutoSizeTextTypeUniformWithConfiguration(8,18,1,android.util.TypedValue.COMPLEX_UNIT_SP);
titleView.setTypeface(Typeface.DEFAULT,Typeface.BOLD);titleView.setPadding(0,0,0,dp(8));
card.addView(titleView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
TextView bodyView=new TextView(this);
bodyView.setText(text);bodyView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
bodyView.setTextColor(BLACK);bodyView.setTextSize(16);bodyView.setIncludeFontPadding(true);bodyView.setPadding(0,0,0,dp(7));
card.addView(bodyView);
TextView metaView=new TextView(this);
metaView.setText(publishedAt);metaView.setTextColor(GRAY);metaView.setTextSize(12);metaView.setGravity(Gravity.CENTER);metaView.setPadding(0,dp(6),0,0);
card.addView(metaView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
return card;}

/**
 * Builds a titled block with an optional numbered list. An empty items array gives a bare black
 * title bar. With startFromZero the first item is an unnumbered lead-in, and the next items count
 * from 1.
 */
private LinearLayout helpSection(String title,String[] items,boolean startFromZero){
boolean hasList=items.length>0;
LinearLayout section=new LinearLayout(this);
section.setOrientation(LinearLayout.VERTICAL);
section.setBackgroundColor(Color.TRANSPARENT);
section.setClipChildren(false);
section.setClipToPadding(false);
LinearLayout.LayoutParams sectionParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
// Sections with a list get 16 dp below them; bare titles get 10 dp.
sectionParams.setMargins(0,0,0,dp(hasList?16:10));
section.setLayoutParams(sectionParams);
TextView header=new TextView(this);
header.setText(title);
header.setTextColor(Color.WHITE);
header.setTextSize(22);
header.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
header.setGravity(Gravity.CENTER);
header.setPadding(dp(16),dp(10),dp(16),dp(10));
header.setBackground(roundedBackground(BLACK,10));
LinearLayout.LayoutParams headerParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
headerParams.setMargins(0,0,0,dp(hasList?10:0));
section.addView(header,headerParams);
// A listed section that is not the first child on the page turns into a plain subheading: black 16
// sp text, left-aligned, with no bar. The first section on a page keeps the white-on-black title
// bar.
if(hasList&&sectionContent.getChildCount()>0){
header.setTextColor(BLACK);
header.setTextSize(16);
header.setGravity(Gravity.START);
header.setBackgroundColor(Color.TRANSPARENT);
header.setPadding(dp(12),dp(12),dp(12),dp(4));
}
LinearLayout box=new LinearLayout(this);
box.setOrientation(LinearLayout.VERTICAL);
// Only listed sections get the grey rounded box. Rows for an empty list would never be added, so
// the box is left out of the tree.
if(hasList){headerParams.bottomMargin=dp(10);
box.setBackground(roundedBackground(NativeStyle.SURFACE,12));
box.setPadding(dp(12),dp(4),dp(12),dp(4));
section.addView(box);
}
for(int index=0;index<items.length;index++){
boolean unnumberedItem=startFromZero&&index==0;
LinearLayout row=new LinearLayout(this);
row.setOrientation(LinearLayout.HORIZONTAL);
row.setGravity(Gravity.TOP);
row.setBaselineAligned(false);
row.setClipChildren(false);
row.setClipToPadding(false);
row.setPadding(0,dp(10),0,dp(6));
if(!unnumberedItem){
TextView badge=new TextView(this);
// Example: with startFromZero, index 0 has no badge and index 1 shows "1". Without it, index 0
// shows "1".
badge.setText(String.valueOf(startFromZero?index:index+1));
badge.setTextColor(BLACK);
badge.setTextSize(13);
badge.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
badge.setGravity(Gravity.START);
badge.setPadding(0,dp(3),0,0);
LinearLayout.LayoutParams badgeParams=new LinearLayout.LayoutParams(dp(22),LinearLayout.LayoutParams.WRAP_CONTENT);
badgeParams.setMargins(0,0,dp(6),0);
row.addView(badge,badgeParams);
}
TextView text=new TextView(this);
text.setText(items[index]);
// For the help pages listed here, whole-word runs of two or more uppercase letters (accented ones
// included) and the word DeCA are bolded, except APP. Other titles get plain text without
// justification.
if("ENTREGAS".equals(title)||"RECOGIDAS".equals(title)||"RECOGIDAS FIJAS NO CLIENTE WEB".equals(title)||"CREAR VIAJE".equals(title)||"VIAJES".equals(title)||"ENLACES".equals(title)||"VIAJE ENTRE DELEGACIONES".equals(title)||"VIAJE POR AGRUPACIÓN DE RECOGIDA".equals(title)||"CONTROL POLICIAL".equals(title)){
SpannableString styledText=new SpannableString(items[index]);
Matcher uppercase=Pattern.compile("\\b(?!APP\\b)(?:DeCA|[\\p{Lu}]{2,})\\b").matcher(items[index]);
while(uppercase.find()){
// On the police-control page the lead-in gets no bold and DeCA is bolded only at its first
// occurrence in item 1. So in "ACCEDEMOS a nuestro DeCA … botón DeCA de la APP", ACCEDEMOS and the
// first DeCA are bold, while the second DeCA and APP are not.
if(!"CONTROL POLICIAL".equals(title)||(!unnumberedItem&&(!"DeCA".equals(uppercase.group())||index==1&&uppercase.start()==items[index].indexOf("DeCA"))))styledText.setSpan(new StyleSpan(Typeface.BOLD),uppercase.start(),uppercase.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
}
text.setText(styledText);
text.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
}
text.setTextColor(BLACK);
text.setTextSize(16);
text.setIncludeFontPadding(true);
text.setLineSpacing(dp(2),1f);
text.setPadding(0,0,0,dp(7));
// A lead-in on any other page is shown bold as a whole instead of using word-level bolding.
if(unnumberedItem&&!"CONTROL POLICIAL".equals(title))text.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
row.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
box.addView(row);
if(index<items.length-1){
View divider=new View(this);
divider.setBackgroundColor(Color.rgb(224,224,224));
LinearLayout.LayoutParams dividerParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(1));
// Dividers start at 28 dp, the 22 dp badge width plus its 6 dp margin, so they line up with the
// text. After an unnumbered lead-in they span the full width.
dividerParams.leftMargin=unnumberedItem?0:dp(28);
box.addView(divider,dividerParams);
}
}
return section;}

private LinearLayout exampleSection(){
return exampleSection("10036-S Adarra","D10-Hernani","3","800");}
/**
 * Renders four label/value rows. Both columns take equal weight, so values start at the horizontal
 * middle.
 */
private LinearLayout exampleSection(String origin,String destination,String parcels,String weight){
LinearLayout section=new LinearLayout(this);
section.setOrientation(LinearLayout.VERTICAL);
LinearLayout.LayoutParams sectionParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
sectionParams.setMargins(0,0,0,dp(16));
section.setLayoutParams(sectionParams);
TextView header=new TextView(this);
header.setText("EJEMPLO");
header.setTextColor(BLACK);
header.setTextSize(16);
header.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
header.setGravity(Gravity.START);
header.setPadding(dp(12),dp(12),dp(12),dp(4));
LinearLayout.LayoutParams headerParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
headerParams.setMargins(0,0,0,dp(8));
section.addView(header,headerParams);
String[][] values={{"Origen",origin},{"Destino",destination},{"Bultos",parcels},{"Peso (kg)",weight}};
for(String[] value:values){
LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setPadding(dp(12),dp(8),dp(12),dp(8));
TextView label=new TextView(this);label.setText(value[0]);label.setTextColor(BLACK);label.setTextSize(16);label.setTypeface(Typeface.DEFAULT,Typeface.BOLD);label.setIncludeFontPadding(true);
row.addView(label,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
TextView text=new TextView(this);text.setText(value[1]);text.setTextColor(BLACK);text.setTextSize(16);text.setIncludeFontPadding(true);
row.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
section.addView(row);}
return section;}

/**
 * The footer shows the brand text on the left, taking the spare width through weight 1, and the
 * formatted app version on the right.
 */
private LinearLayout createFooter(){
LinearLayout footer=new LinearLayout(this);footer.setOrientation(LinearLayout.HORIZONTAL);footer.setGravity(Gravity.CENTER_VERTICAL);footer.setPadding(dp(16),0,dp(16),0);footer.setBackgroundColor(APP_BACKGROUND);
TextView brand=new TextView(this);brand.setText("Asociación Ejemplo ®");brand.setTextColor(GRAY);brand.setTextSize(12);footer.addView(brand,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
TextView version=new TextView(this);version.setText(VersionLabel.format(appVersion()));version.setTextColor(GRAY);version.setTextSize(12);footer.addView(version);
return footer;
}

/**
 * Re-checks the billing session and rebuilds a simulator page whose panel reports it is no longer
 * current. It then recomputes eligibility. If the account no longer qualifies, it drops every
 * piece of admin state, including pending checks and taps, and leaves admin-only sections.
 */
private void refreshAdminAccount(){
BillingSessionStore.refresh(this);
if("SIMULATOR_SETTINGS".equals(currentSection)&&sectionContent!=null){
for(int index=0;index<sectionContent.getChildCount();index++){
View child=sectionContent.getChildAt(index);
// The rebuild breaks out of the loop at once, because renderSection replaces the children being
// iterated.
if(child instanceof PersonalTariffPanel&&!((PersonalTariffPanel)child).isCurrent()){renderSection("SIMULATOR_SETTINGS");break;}
}
}
if("SIMULADOR".equals(currentSection)&&sectionContent!=null){
for(int index=0;index<sectionContent.getChildCount();index++){
View child=sectionContent.getChildAt(index);
if(child instanceof BillingPanel&&!((BillingPanel)child).isCurrent()){renderSection("SIMULADOR");break;}
}
}
adminAccountEligible=SecureDcaSettings.hasVerifiedAccount(this)&&!SecureDcaSettings.needsDelegation(this);
// Eligible accounts keep whatever admin mode they had; this method never turns admin mode on.
if(adminAccountEligible)return;
// Bumping the generation discards any in-flight admin check, so it cannot turn admin mode on after
// the account stopped qualifying.
clearAdminPdfException();adminMode=false;adminCheckGeneration++;adminCheckPending=false;adminTaps=0;
if(adminButton!=null)adminButton.setVisibility(View.GONE);
// Every admin-only section, the same set renderSection guards, falls back to home.
if("ADMIN_SIMULATOR".equals(currentSection)||"ADMIN_DECA_URL".equals(currentSection)||"ADMIN_TARIFARIOS".equals(currentSection)||"ADMINISTRACION".equals(currentSection)||"NOTIFICACIONES".equals(currentSection)||"ADMIN_NOTICIAS".equals(currentSection)||"USUARIOS".equals(currentSection)||"ADMIN_DECA_LOGS".equals(currentSection)||"ADMIN_BUZON".equals(currentSection)||"SOCIOS".equals(currentSection)||"ACCESO".equals(currentSection)||"ENCUESTAS".equals(currentSection)||"AVISOS".equals(currentSection))showHome();
}

// Five taps on the logo within three seconds toggle admin mode.
private void onAdminLogoTap(){
// Taps are ignored entirely while a server check is running.
if(adminCheckPending)return;
long now=SystemClock.elapsedRealtime();
// The window restarts when there is no tap count yet, or when more than 3000 ms have passed since
// the window began. For example, taps at 0, 500, 1000, 1500 and 2000 ms reach five, but a fifth
// tap at 3500 ms starts a new count at 1.
if(adminTaps==0||now-adminTapStart>3000){adminTapStart=now;adminTaps=0;}
adminTaps++;if(adminTaps<5)return;
// Eligibility is refreshed first, so a stale cached flag cannot open admin mode.
adminTaps=0;refreshAdminAccount();if(!adminAccountEligible)return;
if(adminMode){
// Turning admin mode off goes home. The admin simulator may intercept this and run disableAdmin
// later.
Runnable disableAdmin=()->{adminMode=false;clearAdminPdfException();adminButton.setVisibility(View.GONE);showHome();};
if(!confirmSimulatorLeave(disableAdmin))disableAdmin.run();
return;
}
// The generation captured here is compared in the callback. A pause, a loss of eligibility or a
// newer check makes a late answer stale.
adminCheckPending=true;int generation=++adminCheckGeneration;
AccessControl.checkAdmin(this,allowed->{
if(generation!=adminCheckGeneration)return;adminCheckPending=false;refreshAdminAccount();
// Admin mode is granted only if the server allowed it, the account is still eligible after another
// refresh, and the window has focus, so a result arriving while the activity is covered grants
// nothing.
if(allowed&&adminAccountEligible&&hasWindowFocus()){adminMode=true;DeviceRegistry.recordAdminAccess(this);adminButton.setVisibility(View.VISIBLE);Toast.makeText(this,"Modo administrador activado",Toast.LENGTH_SHORT).show();}
});
}

/**
 * Ignores policies for other users. It only revokes admin mode: a blocked user or a role other
 * than ADMIN or SUPERADMIN drops it, and an allowed policy turns nothing on.
 */
void accessPolicyChanged(JSONObject policy){
if(!AccessControl.user().equals(policy.optString("username")))return;
boolean adminAllowed=!policy.optBoolean("blocked")&&Arrays.asList(new String[]{"ADMIN","SUPERADMIN"}).contains(policy.optString("role"));
if(!adminAllowed&&adminMode){adminMode=false;clearAdminPdfException();adminButton.setVisibility(View.GONE);showHome();}
}


/**
 * When the whole UI goes to the background, admin mode is dropped unless the file-picker exception
 * is still valid, which is what lets the picker run without losing admin mode.
 */
@Override public void onTrimMemory(int level){
super.onTrimMemory(level);
if(level==TRIM_MEMORY_UI_HIDDEN){
if(adminPdfExceptionValid())return;
clearAdminPdfException();adminMode=false;
if(adminButton!=null)adminButton.setVisibility(View.GONE);
if("ADMIN_SIMULATOR".equals(currentSection)||"ADMIN_DECA_URL".equals(currentSection)||"ADMIN_TARIFARIOS".equals(currentSection)||"ADMINISTRACION".equals(currentSection)||"NOTIFICACIONES".equals(currentSection)||"ADMIN_NOTICIAS".equals(currentSection)||"USUARIOS".equals(currentSection)||"ADMIN_DECA_LOGS".equals(currentSection)||"ADMIN_BUZON".equals(currentSection)||"SOCIOS".equals(currentSection)||"ACCESO".equals(currentSection)||"ENCUESTAS".equals(currentSection)||"AVISOS".equals(currentSection))showHome();
}
}

/**
 * Any lookup failure yields an empty string, which is passed to VersionLabel.format.
 */
private String appVersion(){
try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception error){return "";}
}

/**
 * The picker deadline is checked first, then the delegation redirect and the eligibility refresh.
 * A deadline still set here means no result was delivered for the picker, so admin mode expires.
 */
@Override protected void onResume(){super.onResume();UpdateManager.onResume(this);
if(adminPdfDeadline!=0)expireAdminPdfSelection();
if(sectionContent!=null&&SecureDcaSettings.needsDelegation(this)&&!"CONFIGURACIÓN DeCA".equals(currentSection))renderSection("CONFIGURACIÓN DeCA");
refreshAdminAccount();billingConfigurationChanged();}
/**
 * Pausing voids a running admin check and a partial tap sequence, so a check cannot complete while
 * the user is away.
 */
@Override protected void onPause(){UpdateManager.onPause(this);adminTaps=0;adminCheckGeneration++;adminCheckPending=false;super.onPause();}
/**
 * Unregisters the listener added in onCreate, so the preference store stops calling into this
 * destroyed activity.
 */
@Override protected void onDestroy(){UpdateManager.onDestroy(this);clearAdminPdfException();SecureDcaSettings.accessPreferences(this).unregisterOnSharedPreferenceChangeListener(adminAccountListener);super.onDestroy();}
private GradientDrawable roundedBackground(int color,int radius){GradientDrawable shape=new GradientDrawable();shape.setColor(color);shape.setCornerRadius(dp(radius));return shape;}
/**
 * Builds the drop-down menu: NOTICIAS and DIRECTRICES, then four fixed rows. DIRECTRICES and
 * HERRAMIENTAS each expand sub-rows beneath themselves, and opening one collapses the other. The
 * view tag records whether a group is expanded.
 */
private void showMenu(View anchor){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(0,dp(6),0,dp(6));box.setBackgroundColor(BLACK);
// 276 dp is 12 dp of vertical padding plus six 44 dp rows; every later resize uses the same
// formula.
PopupWindow popup=new PopupWindow(box,dp(250),dp(276),true);popup.setBackgroundDrawable(new ColorDrawable(BLACK));popup.setOutsideTouchable(true);popup.setElevation(dp(8));
TextView item=new TextView(this);item.setText("NOTICIAS");item.setTextColor(Color.WHITE);item.setTextSize(16);item.setTypeface(Typeface.DEFAULT,Typeface.BOLD);item.setGravity(Gravity.CENTER_VERTICAL);item.setPadding(dp(16),0,dp(16),0);item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_news,0,0,0);item.setCompoundDrawablePadding(dp(10));
box.addView(item,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));
item.setOnClickListener(view->{popup.dismiss();showSection("NOTICIAS");});
TextView directivesItem=new TextView(this);directivesItem.setText("DIRECTRICES");directivesItem.setTextColor(Color.WHITE);directivesItem.setTextSize(16);directivesItem.setTypeface(Typeface.DEFAULT,Typeface.BOLD);directivesItem.setGravity(Gravity.CENTER_VERTICAL);directivesItem.setPadding(dp(16),0,dp(16),0);directivesItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_directives,0,0,0);directivesItem.setCompoundDrawablePadding(dp(10));
box.addView(directivesItem,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));
String[] fixedItems={"HERRAMIENTAS","AJUSTES","DESCARGAS","ACOTRANSPORTE"};
int[] fixedIcons={R.drawable.ic_menu_tools,R.drawable.ic_menu_settings,R.drawable.ic_menu_downloads,R.drawable.ic_menu_web};
// A one-slot array lets the DIRECTRICES listener, built after the loop, reach the HERRAMIENTAS row
// assigned inside it.
final TextView[] toolsItemHolder=new TextView[1];
for(int index=0;index<fixedItems.length;index++){
// AJUSTES, DESCARGAS and ACOTRANSPORTE navigate to the section named by their own text.
// HERRAMIENTAS gets its toggle listener below instead.
TextView entry=new TextView(this);entry.setText(fixedItems[index]);if("AJUSTES".equals(fixedItems[index])||"DESCARGAS".equals(fixedItems[index])||"ACOTRANSPORTE".equals(fixedItems[index])){entry.setOnClickListener(view->{popup.dismiss();showSection(entry.getText().toString());});}entry.setTextColor(Color.WHITE);entry.setTextSize(16);entry.setTypeface(Typeface.DEFAULT,Typeface.BOLD);entry.setGravity(Gravity.CENTER_VERTICAL);entry.setPadding(dp(16),0,dp(16),0);
entry.setCompoundDrawablesWithIntrinsicBounds(fixedIcons[index],0,0,0);entry.setCompoundDrawablePadding(dp(10));
box.addView(entry,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));
if(index==0){
toolsItemHolder[0]=entry;entry.setOnClickListener(view->{
if(Boolean.TRUE.equals(entry.getTag())){
// Removing the same index twice drops both sub-rows, because the second row shifts into the first
// one's place.
int removeIndex=box.indexOfChild(entry)+1;box.removeViewAt(removeIndex);box.removeViewAt(removeIndex);entry.setTag(false);
}else{
// Collapses the five directive rows that sit right after DIRECTRICES before inserting the tools
// rows.
if(Boolean.TRUE.equals(directivesItem.getTag())){for(int directiveIndex=0;directiveIndex<5;directiveIndex++){int directiveChildIndex=box.indexOfChild(directivesItem)+1;box.removeViewAt(directiveChildIndex);}directivesItem.setTag(false);}
TextView assistantItem=new TextView(this);assistantItem.setText("ASISTENTE");assistantItem.setTextColor(Color.WHITE);assistantItem.setTextSize(15);assistantItem.setGravity(Gravity.CENTER_VERTICAL);assistantItem.setPadding(dp(34),0,dp(16),0);
assistantItem.setOnClickListener(assistantView->{popup.dismiss();showSection("ASISTENTE");});
int entryIndex=box.indexOfChild(entry);
box.addView(assistantItem,entryIndex+1,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));
TextView simulatorItem=new TextView(this);simulatorItem.setText("SIMULADOR");simulatorItem.setTextColor(Color.WHITE);simulatorItem.setTextSize(15);simulatorItem.setGravity(Gravity.CENTER_VERTICAL);simulatorItem.setPadding(dp(34),0,dp(16),0);
simulatorItem.setOnClickListener(simulatorView->{popup.dismiss();showSection("SIMULADOR");});
box.addView(simulatorItem,entryIndex+2,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));
entry.setTag(true);
}
// For example, with the tools group open there are eight rows, so the popup becomes 12 + 8 × 44 =
// 364 dp tall.
popup.update(dp(250),dp(12+box.getChildCount()*44));
});
}
}
directivesItem.setOnClickListener(view->{
if(Boolean.TRUE.equals(directivesItem.getTag())){
// With NOTICIAS at index 0 and DIRECTRICES at 1, the five expanded directives occupy indices 2 to
// 6, so removing index 2 five times clears them.
for(int index=0;index<5;index++)box.removeViewAt(2);directivesItem.setTag(false);popup.update(dp(250),dp(12+box.getChildCount()*44));return;}
if(toolsItemHolder[0]!=null&&Boolean.TRUE.equals(toolsItemHolder[0].getTag())){int toolsIndex=box.indexOfChild(toolsItemHolder[0])+1;box.removeViewAt(toolsIndex);box.removeViewAt(box.indexOfChild(toolsItemHolder[0])+1);toolsItemHolder[0].setTag(false);}
String[] directives={"ENTREGAS","RECOGIDAS","VIAJES","ENLACES","CONTROL"};
for(int index=0;index<directives.length;index++){
TextView directive=new TextView(this);directive.setText(directives[index]);directive.setTextColor(Color.WHITE);directive.setTextSize(15);directive.setGravity(Gravity.CENTER_VERTICAL);directive.setPadding(dp(34),0,dp(16),0);
// Each directive row opens the section named by its own text, and those names match the help
// branches in renderSection.
directive.setOnClickListener(directiveView->{popup.dismiss();showSection(((TextView)directiveView).getText().toString());});
box.addView(directive,index+2,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));
}
directivesItem.setTag(true);
popup.update(dp(250),dp(12+box.getChildCount()*44));
});
// The popup is anchored below the anchor's parent, so it drops from the bottom edge of the top
// bar.
popup.showAsDropDown((View)anchor.getParent(),0,0);}
/**
 * The tariff settings page always returns to the simulator. Other sections use the history, and
 * only at home does the default back behaviour close the activity.
 */
@Override public void onBackPressed(){if("SIMULATOR_SETTINGS".equals(currentSection)){returnToSimulator();return;}if(currentSection!=null)navigateToPreviousSection();else super.onBackPressed();}
/**
 * Pops one entry; an empty stack or the home sentinel leads to showHome. The popped title is
 * rendered directly so that it is not pushed again.
 */
private void navigateToPreviousSection(){
if(confirmSimulatorLeave(this::navigateToPreviousSection))return;
if(sectionHistory.isEmpty()){showHome();return;}
String previous=sectionHistory.pop();if(HOME_HISTORY_ENTRY.equals(previous))showHome();else renderSection(previous);
}

/**
 * Example: SIMULADOR opened from home pushes HOME; opening the settings from SIMULADOR pushes
 * SIMULADOR. Popping that top entry before re-rendering leaves HOME on top, so the next back goes
 * home instead of back to the simulator.
 */
private void returnToSimulator(){
if(!sectionHistory.isEmpty()&&"SIMULADOR".equals(sectionHistory.peek()))sectionHistory.pop();
renderSection("SIMULADOR");
}
/**
 * Only in the admin simulator with admin mode is the BillingAdminPanel asked. Its interceptLeave
 * result decides whether the caller stops; in every other case navigation goes ahead.
 */
private boolean confirmSimulatorLeave(Runnable continueAction){
if(!adminMode||!adminAccountEligible||!"ADMIN_SIMULATOR".equals(currentSection)||sectionContent==null)return false;
for(int index=0;index<sectionContent.getChildCount();index++)if(sectionContent.getChildAt(index) instanceof BillingAdminPanel)return((BillingAdminPanel)sectionContent.getChildAt(index)).interceptLeave(continueAction);
return false;
}
/**
 * Tells any BillingPanel on the simulator page to reload its configuration; it does nothing
 * without a verified account.
 */
void billingConfigurationChanged(){
if(!SecureDcaSettings.hasVerifiedAccount(this))return;
if("SIMULADOR".equals(currentSection)){for(int index=0;index<sectionContent.getChildCount();index++){if(sectionContent.getChildAt(index) instanceof BillingPanel){((BillingPanel)sectionContent.getChildAt(index)).refreshConfiguration();}}}
}
private Button button(String text,View.OnClickListener listener){Button button=new Button(this);button.setText(text);NativeStyle.flat(button);button.setTextColor(BLACK);button.setBackground(NativeStyle.surface(this,true));button.setOnClickListener(listener);return button;}
/**
 * Resets the assistant body to its first question. Back from here leaves the assistant through the
 * section history.
 */
private void showAssistantStart(LinearLayout body){body.removeAllViews();body.addView(assistantPrompt("¿En qué puedo ayudarte?"));body.addView(assistantChoiceRow(assistantChoiceButton("RECOGIDA",view->showPickupQuestion(body)),assistantChoiceButton("",view->{})));LinearLayout emptyRow=assistantChoiceRow(assistantChoiceButton("",view->{}),assistantChoiceButton("",view->{}));LinearLayout.LayoutParams emptyRowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);emptyRowParams.setMargins(0,dp(10),0,0);body.addView(emptyRow,emptyRowParams);showAssistantNavigation(view->navigateToPreviousSection(),true);}
private TextView assistantHeading(){TextView title=new TextView(this);title.setText("ASISTENTE");title.setTextColor(Color.WHITE);title.setTextSize(22);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);title.setGravity(Gravity.CENTER);title.setPadding(dp(16),dp(10),dp(16),dp(10));title.setBackground(roundedBackground(BLACK,10));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.setMargins(0,0,0,dp(9));title.setLayoutParams(params);return title;}
/**
 * Each step rebuilds the body and rebinds the back button to the step before it, so back moves one
 * level up the tree instead of leaving the section.
 */
private void showPickupQuestion(LinearLayout body){body.removeAllViews();body.addView(assistantPrompt("¿Está la recogida asignada en tu PDA?"));body.addView(assistantChoiceRow(assistantChoiceButton("SÍ",view->showPickupDocumentType(body)),assistantChoiceButton("NO",view->showUnassignedPickupDocumentType(body))));showAssistantNavigation(view->showAssistantStart(body),true);}
private void showUnassignedPickupDocumentType(LinearLayout body){body.removeAllViews();body.addView(assistantPrompt("¿Qué tipo de albarán tiene?"));body.addView(assistantChoiceRow(assistantChoiceButton("MECANIZADO",view->showUnassignedPickupAllowed(body)),assistantChoiceButton("A MANO",view->showUnassignedPickupNotAllowedHandwritten(body))));showAssistantNavigation(view->showPickupQuestion(body),true);}
private void showUnassignedPickupAllowed(LinearLayout body){body.removeAllViews();TextView prompt=assistantResultPrompt("Recogida No Asignada & Albarán Mecanizado");prompt.setTypeface(Typeface.DEFAULT,Typeface.BOLD);body.addView(prompt);body.addView(assistantResultButton("SE PUEDE RECOGER"),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));body.addView(assistantExplanation("Se puede recoger como 'lectura libre'. Es aconsejable recordar al cliente que debe llamar para solicitar la recogida."));showAssistantNavigation(view->showUnassignedPickupDocumentType(body),true);}
private void showUnassignedPickupNotAllowedHandwritten(LinearLayout body){body.removeAllViews();TextView prompt=assistantResultPrompt("Recogida No Asignada & Albarán a Mano");prompt.setTypeface(Typeface.DEFAULT,Typeface.BOLD);body.addView(prompt);body.addView(assistantResultButton("NO SE PUEDE RECOGER",RED),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));body.addView(assistantExplanation("El cliente debe solicitar la recogida, o podemos gestionarla nosotros con la oficina in situ, siempre que dispongamos de tiempo. De lo contrario, volveremos cuando sea posible."));showAssistantNavigation(view->showUnassignedPickupDocumentType(body),true);}
private void showPickupDocumentType(LinearLayout body){body.removeAllViews();body.addView(assistantPrompt("¿Qué tipo de albarán tiene?"));body.addView(assistantChoiceRow(assistantChoiceButton("MECANIZADO",view->showPickupAllowed(body)),assistantChoiceButton("A MANO",view->showPickupAllowedHandwritten(body))));showAssistantNavigation(view->showPickupQuestion(body),true);}
private void showPickupAllowed(LinearLayout body){body.removeAllViews();TextView prompt=assistantResultPrompt("Recogida Asignada & Albarán Mecanizado");prompt.setTypeface(Typeface.DEFAULT,Typeface.BOLD);body.addView(prompt);body.addView(assistantResultButton("SE PUEDE RECOGER"),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));body.addView(assistantExplanation("Podemos recoger cualquier expedición que tenga el cliente aunque no esté asignada en la PDA. Las recogidas no asignadas, preferiblemente escanear como 'lectura libre'."));showAssistantNavigation(view->showPickupDocumentType(body),true);}
private void showPickupAllowedHandwritten(LinearLayout body){body.removeAllViews();TextView prompt=assistantResultPrompt("Recogida Asignada & Albarán a Mano");prompt.setTypeface(Typeface.DEFAULT,Typeface.BOLD);body.addView(prompt);body.addView(assistantResultButton("SE PUEDE RECOGER"),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44)));body.addView(assistantExplanation("Podemos recoger únicamente las expediciones que tengamos asignadas en la PDA. Para el resto de las expediciones, el cliente debe solicitar la recogida, o podemos gestionarlas nosotros con la oficina in situ, siempre que dispongamos de tiempo. De lo contrario, volveremos cuando sea posible."));showAssistantNavigation(view->showPickupDocumentType(body),true);}
private TextView assistantExplanation(String message){TextView explanation=new TextView(this);explanation.setText(message);explanation.setTextColor(BLACK);explanation.setTextSize(15);explanation.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);explanation.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);explanation.setLineSpacing(dp(2),1f);explanation.setPadding(dp(8),dp(12),dp(8),dp(64));explanation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));return explanation;}
private TextView assistantPrompt(String question){TextView prompt=new TextView(this);prompt.setText(question);prompt.setTextColor(BLACK);prompt.setTextSize(16);prompt.setSingleLine(true);prompt.setAutoSizeTextTypeUniformWithConfiguration(10,16,1,android.util.TypedValue.COMPLEX_UNIT_SP);prompt.setGravity(Gravity.CENTER);prompt.setPadding(dp(12),0,dp(12),dp(12));prompt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));return prompt;}
/**
 * Turns off the autosizing set in assistantPrompt and fixes the text at 15 sp.
 */
private TextView assistantResultPrompt(String question){TextView prompt=assistantPrompt(question);prompt.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);prompt.setTextSize(15);return prompt;}
/**
 * Both buttons take equal weight, and their facing 5 dp margins make a 10 dp gap between them.
 */
private LinearLayout assistantChoiceRow(Button positive,Button negative){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER);LinearLayout.LayoutParams positiveParams=new LinearLayout.LayoutParams(0,dp(44),1);positiveParams.setMargins(0,0,dp(5),0);row.addView(positive,positiveParams);LinearLayout.LayoutParams negativeParams=new LinearLayout.LayoutParams(0,dp(44),1);negativeParams.setMargins(dp(5),0,0,0);row.addView(negative,negativeParams);return row;}
private Button assistantChoiceButton(String label,View.OnClickListener listener){Button button=new Button(this);button.setText(label);button.setTextColor(BLACK);button.setTextSize(16);button.setTypeface(Typeface.DEFAULT,Typeface.BOLD);button.setGravity(Gravity.CENTER);button.setMinHeight(0);button.setMinimumHeight(0);button.setPadding(dp(8),0,dp(8),0);NativeStyle.flat(button);GradientDrawable shape=roundedBackground(NativeStyle.SURFACE,12);shape.setStroke(dp(1),NativeStyle.ACTION_BORDER);button.setBackground(shape);button.setOnClickListener(listener);return button;}
private Button assistantResultButton(String text){return assistantResultButton(text,GREEN);}
private Button assistantResultButton(String text,int color){Button button=new Button(this);button.setText(text);button.setTextColor(Color.WHITE);button.setTextSize(16);button.setTypeface(Typeface.DEFAULT,Typeface.BOLD);button.setGravity(Gravity.CENTER);button.setMinHeight(0);button.setMinimumHeight(0);button.setPadding(dp(8),0,dp(8),0);GradientDrawable shape=roundedBackground(color,10);NativeStyle.flat(button);button.setBackground(shape);return button;}
/**
 * Rebuilds the floating back button, plus an optional home button, with the given back action. It
 * raises the page's bottom padding to 64 dp so the buttons do not cover the last content.
 */
private void showAssistantNavigation(View.OnClickListener backListener,boolean showHome){assistantNavigation.removeAllViews();ImageButton back=assistantNavigationButton(R.drawable.ic_assistant_back,"Volver",backListener);LinearLayout.LayoutParams backParams=new LinearLayout.LayoutParams(dp(44),dp(44));backParams.setMargins(0,0,showHome?dp(4):0,0);assistantNavigation.addView(back,backParams);if(showHome){ImageButton home=assistantNavigationButton(R.drawable.ic_assistant_home,"Ir al inicio",view->showHome());LinearLayout.LayoutParams homeParams=new LinearLayout.LayoutParams(dp(44),dp(44));homeParams.setMargins(dp(4),0,0,0);assistantNavigation.addView(home,homeParams);}assistantNavigation.setVisibility(View.VISIBLE);pageLayout.setPadding(pageLayout.getPaddingLeft(),pageLayout.getPaddingTop(),pageLayout.getPaddingRight(),dp(64));}
/**
 * Also hides and empties the users tools and the scroll-to-top button, so no section's floating
 * controls survive into the next one. Bottom padding returns to 16 dp.
 */
private void hideAssistantNavigation(){if(usersTools!=null){usersTools.setVisibility(View.GONE);usersTools.removeAllViews();}if(scrollTopButton!=null){scrollTopButton.setVisibility(View.GONE);}if(assistantNavigation==null)return;assistantNavigation.removeAllViews();assistantNavigation.setVisibility(View.GONE);pageLayout.setPadding(pageLayout.getPaddingLeft(),pageLayout.getPaddingTop(),pageLayout.getPaddingRight(),dp(16));}
private ImageButton assistantNavigationButton(int iconResource,String description,View.OnClickListener listener){ImageButton button=new ImageButton(this);button.setImageResource(iconResource);button.setContentDescription(description);button.setScaleType(ImageView.ScaleType.CENTER);button.setMinimumWidth(0);button.setMinimumHeight(0);button.setPadding(dp(7),dp(7),dp(7),dp(7));NativeStyle.flat(button);GradientDrawable shape=roundedBackground(NativeStyle.SURFACE,12);shape.setStroke(dp(1),NativeStyle.ACTION_BORDER);button.setBackground(shape);button.setOnClickListener(listener);return button;}
/**
 * Converts dp to pixels and rounds to the nearest one; for example, at density 2.75, dp(44) gives
 * 121.
 */
private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
