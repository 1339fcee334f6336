/*
 * Android activity for a blog reader app that builds its screens in code, renders articles into a
 * restricted WebView, shows comments through TwikooApi and offers an admin panel behind an email
 * match and a password check. Slow work runs on two single-thread executors, one for reader
 * rendering and one for admin calls. Results return through runOnUiThread and are dropped if the
 * activity is gone or if `gen` no longer equals the value captured when the job was queued, so a
 * late reply cannot paint over a newer screen. Admin access depends on both adminSession and
 * elevated, and a 401 or 403 reply from the admin API clears both.
 */
package cyou.guojiale.blog;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class MainActivity extends ComponentActivity {
    private int accent;
    /**
     * Editing-state flags that adminPanel resets to false each time an admin page is built.
     */
    private boolean adminBusy, adminDirty, adminEditing, adminModerating;
    private AdminApi.Session adminSession;
    private BlogDock bottom;
    private int card;
    private int colorChoice;
    private TwikooApi commentModerator;
    private CommentScreen comments;
    private Article currentArticle;
    private boolean dark;
    private int ink;
    private boolean md3;
    private int muted;
    private int navInset;
    private int[] palette;
    private LinearLayout readerSidebar;
    private LinearLayout root;
    private int surface;
    private int tint;
    private TwikooApi twikoo;
    private SharedPreferences uiPrefs;
    private WebView web;
    private String activeCategory = "";
    /**
     * `gen` acts as a request token: jobs capture it at submit time and apply results only if it
     * is still equal.
     */
    private int view = 0, gen = 0;
    private boolean elevated = false;
    private String mail = "";
    private ArrayList<Article> feed = new ArrayList<>();
    /**
     * The quote and its title that the current reader page was opened to highlight; both are empty
     * when there is none.
     */
    private String readerQuote = "", readerQuoteTitle = "";
    private int listTab = 0;
    /**
     * Each executor is single-threaded, so its jobs run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService jobsReader = Executors.newSingleThreadExecutor();
    private final ExecutorService jobsAdmin = Executors.newSingleThreadExecutor();

    /**
     * Success callback for adminCall, always invoked on the UI thread.
     */
    private interface AdminReply { void done(JSONObject data); }
    /**
     * Every field defaults to "", so calls such as item.url.equals(...) never meet a null field on
     * a freshly built Article.
     */
    private static final class Article { String title = "", text = "", url = "", body = "", date = ""; }

    /**
     * Offers five modes, or six when ThemeColors.allowsWallpaper passes for this SDK. The pick is
     * saved to uiPrefs and then the theme is rebuilt.
     */
    private void colorMenu(){boolean allowsWallpaper=ThemeColors.allowsWallpaper(md3,Build.VERSION.SDK_INT); showMenu("主题颜色",Arrays.asList(ThemeColors.MODES).subList(0,allowsWallpaper?6:5),ThemeColors.mode(colorChoice,md3,Build.VERSION.SDK_INT), choice -> { colorChoice=choice;uiPrefs.edit().putInt("colorChoice",choice).apply(); invalidateTheme();});}

    /**
     * The instanceof test also skips a null service.
     */
    private void hideKeyboard(View view){Object service=getSystemService(INPUT_METHOD_SERVICE);if(service instanceof InputMethodManager)((InputMethodManager)service).hideSoftInputFromWindow(view.getWindowToken(),0);}
    private void toast(String value){Toast.makeText(this,value,Toast.LENGTH_SHORT).show();}
    /**
     * Clears only the session objects; callers reset `elevated` themselves.
     */
    private void forgetAdmin(){adminSession=null;commentModerator=null;}
    /**
     * Shown only for the admin address. The positive listener is attached after show() so an empty
     * password keeps the dialog open. The window is marked FLAG_SECURE, and the field is cleared
     * before the token goes to the background job together with the current gen.
     */
    private void adminDialog(){if(!"admin@blog.example".equals(mail))return;LinearLayout form=column();pad(form,20,12,20,0);EditText password=edit("现有后台密码","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});form.addView(password);AlertDialog d=new AlertDialog.Builder(this,dark?android.R.style.Theme_Material_Dialog_Alert:android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("验证管理员").setMessage("admin@blog.example").setView(form).setNegativeButton("取消",null).setPositiveButton("验证",null).create();d.show();d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accent);d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{String token=password.getText().toString();if(token.isEmpty()){password.setError("请输入后台密码");return;}int request=gen;password.setText("");hideKeyboard(password);d.dismiss();toast("正在验证…");jobsAdmin.execute(()->verifyAdmin(token,request));});}
    /**
     * Runs on jobsAdmin. A successful login is applied only if the activity is still alive, gen is
     * unchanged and mail still matches.
     */
    private void verifyAdmin(String token,int request){try{AdminApi.Session session=AdminApi.login(token);runOnUiThread(()->{if(!isDestroyed()&&!isFinishing()&&gen==request&&"admin@blog.example".equals(mail)){adminSession=session;elevated=true;showAdmin();}});}catch(Exception e){String error=adminMessage(e);runOnUiThread(()->{if(!isDestroyed()&&gen==request)toast(error);});}}

    private static boolean allowed(String value, String origin) {
        Uri uri = value == null ? null : Uri.parse(value), site = Uri.parse(origin);
        return uri != null && "https".equals(uri.getScheme()) && site.getHost().equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }
    /**
     * listTab 4 returns to the library with its category, 8 returns to projects, and anything else
     * goes home.
     */
    private void returnToList(){ if(listTab==4)library(activeCategory); else if(listTab==8)projects(); else home(); }
    private void readArticle(Article a){readArticle(a,"","");}
    private void readArticle(Article a, String quote, String quoteTitle){
        // `reader` carries the highlighted page bytes from the render thread to the WebView's
        // request-intercept callback.
        readerQuote=quote; readerQuoteTitle=quoteTitle; currentArticle=a; AtomicReference<byte[]> reader=new AtomicReference<>();
        page(2,"阅读","评论",()->showComments(a));
        WebView v=new WebView(this); web=v; v.setBackgroundColor(surface); attachReaderPane(a,v); WebSettings s=v.getSettings();
        // JavaScript, file access, content access and mixed content are all off for article pages.
        s.setJavaScriptEnabled(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        v.setWebViewClient(new WebViewClient(){
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl(); String path = uri.getPath();
                // Requests to any host other than reader.invalid return null, so the WebView loads
                // them itself.
                if (!"reader.invalid".equals(uri.getHost()) || path == null) return null;
                // The highlighted page is served only to the main frame; if it is requested before
                // the bytes are ready, the response is an empty document.
                if ("/daily-excerpt".equals(path) && request.isForMainFrame()) {
                    byte[] body = reader.get();
                    return new WebResourceResponse("text/html", "utf-8",
                            new ByteArrayInputStream(body == null ? new byte[0] : body));
                }
                // Allowlist covering reader.css, katex.min.css and KaTeX .woff2 fonts. Any other
                // reader.invalid path gets an empty response.
                if (!path.matches("/assets/(reader\\.css|katex/(katex\\.min\\.css|fonts/KaTeX_[A-Za-z0-9_-]+\\.woff2))"))
                    return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));
                try {
                    // substring(8) strips "/assets/", so "/assets/reader.css" opens the asset
                    // "reader.css". Fonts get no charset.
                    return new WebResourceResponse(path.endsWith(".css")?"text/css":"font/woff2", path.endsWith(".css")?"utf-8":null, getAssets().open(path.substring(8)));
                } catch (IOException e) {
                    return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));
                }
            }
            // Checks run in order. Fragment links on reader.invalid stay in the page. Sub-frame
            // navigations are blocked. Known articles open in-app. Blog /interactive/ and /tools/
            // pages open on page 6. Any other user-tapped link goes to an external app unless it
            // is on the admin host. Everything else is cancelled.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest q){String u=q.getUrl().toString(); if(allowed(u,"https://reader.invalid")&&q.getUrl().getFragment()!=null)return false; if(!q.isForMainFrame())return true; Article next=findArticle(u); if(next!=null){readArticle(next); return true;} if(allowed(u,"https://blog.example")&&q.getUrl().getPath()!=null&&(q.getUrl().getPath().startsWith("/interactive/")||q.getUrl().getPath().startsWith("/tools/"))){page(6,"互动与工具",null,null);openWeb(u);return true;} if(q.hasGesture()&&!allowed(u,"https://admin.blog.example"))openExternal(q.getUrl());return true;}
        });
        bottom.setGlassAllowed(false);
        // Values are captured on the UI thread; the palette is cloned so a theme change during
        // rendering cannot alter the colors in use.
        boolean material = md3; int[] colors=palette.clone(); int wallpaper=link();
        int tailCss = WindowLayout.readerTailCss(navInset, getResources().getDisplayMetrics().density, immersiveGesture());
        jobsReader.execute(()->{
            String html=Reader.page(a.title,date(a),group(a),a.body,a.url,demoLinks(a),dark);
            // Adds md3 to the first matching class attribute, for example class='dark' becomes
            // class='dark md3'.
            if(material) html=html.replaceFirst("class='"+(dark?"dark":"light")+"'","class='"+(dark?"dark":"light")+" md3'");
            // Appends a bottom padding rule before </head>; with tailCss 48 the result is
            // calc(24px + max(48px, env(safe-area-inset-bottom, 0px))).
            html=ThemeColors.apply(html,colors,wallpaper).replace("</head>","<style>main{padding-bottom:calc(24px + max("+tailCss+"px, env(safe-area-inset-bottom, 0px)))}</style></head>");
            // If the quote is found, the marked page is stored in `reader` and loaded through the
            // intercepted URL, whose fragment scrolls to the highlight. The web==v check drops the
            // result if another article has been opened since.
            if(!quote.isEmpty()){Document marked=Jsoup.parse(html); marked.outputSettings().prettyPrint(false); if(Reader.markQuote(marked,quote,quoteTitle)){reader.set(marked.outerHtml().getBytes(StandardCharsets.UTF_8)); runOnUiThread(()->{if(!isDestroyed()&&web==v)v.loadUrl("https://reader.invalid/daily-excerpt#le-daily-quote");}); return;}}
            // The base URL is reader.invalid so relative asset links reach the interceptor. If a
            // quote was requested but not found, the full excerpt loads with a notice.
            String loaded=html; runOnUiThread(()->{if(!isDestroyed()&&web==v){v.loadDataWithBaseURL("https://reader.invalid/",loaded,"text/html","UTF-8",null); if(!quote.isEmpty())toast("未找到原句，已打开摘抄全文");}});
        });
    }
    /**
     * On narrow screens the WebView takes all remaining height. Wide screens get a sidebar listing
     * `feed`, a 10dp gap and the WebView in the remaining width.
     */
    private void attachReaderPane(Article current, WebView v){if(!wide()){root.addView(v,new LinearLayout.LayoutParams(-1,0,1));return;}
        LinearLayout split=new LinearLayout(this);split.setBaselineAligned(false);root.addView(split,new LinearLayout.LayoutParams(-1,0,1));
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);LinearLayout sidebar=column();readerSidebar=sidebar;pad(sidebar,13,10,13,pageTail(dp(18)));scroll.addView(sidebar);
        split.addView(scroll,new LinearLayout.LayoutParams(dp(WindowLayout.sidebar(widthDp())),-1));sidebar.addView(sectionLabel("文章"));gap(sidebar,7);
        // The current article is bold, tinted and ignores taps; tapping any other row opens that
        // article.
        LinearLayout cards=column();cards.setBackground(shape(card,cardRadius()));sidebar.addView(cards);for(Article item:feed){TextView row=label(item.title,15,item.url.equals(current.url)?link():ink,item.url.equals(current.url));pad(row,13,13,13,13);row.setBackground(touch(item.url.equals(current.url)?tint:0,12));row.setFocusable(true);row.setOnClickListener(x->{if(!item.url.equals(current.url))readArticle(item);});cards.addView(row);}
        split.addView(new View(this),new LinearLayout.LayoutParams(dp(10),1));split.addView(v,new LinearLayout.LayoutParams(0,-1,1));}
    /**
     * Reads "demos" as [path, label] pairs and keeps only /interactive/ paths. The href is escaped
     * and its quotes encoded to stay inside the attribute. Returns "" when there are no demos.
     */
    private String demoLinks(Article a){JSONArray d=meta(a).optJSONArray("demos");if(d==null||d.length()==0)return"";StringBuilder b=new StringBuilder("<section class='demos'><h2>互动演示</h2>");for(int i=0;i<d.length();i++){JSONArray item=d.optJSONArray(i);if(item==null)continue;String p=item.optString(0);if(p.startsWith("/interactive/"))b.append("<a href=\"").append(Reader.esc("https://blog.example"+p).replace("\"","&quot;")).append("\">").append(Reader.esc(item.optString(1))).append(" ›</a>");}return b.append("</section>").toString();}
    /**
     * Only http, https and mailto are handed out; a missing handler is silently ignored.
     */
    private void openExternal(Uri uri){if("https".equals(uri.getScheme())||"http".equals(uri.getScheme())||"mailto".equals(uri.getScheme()))try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(ActivityNotFoundException ignored){}}

    private void showComments(Article article){
        currentArticle=article; page(5,"文章评论","刷新",()->{if(comments!=null)comments.load(false);});
        // The Twikoo client is created once, reusing any visitor token stored by
        // persistCommentVisitor.
        if(twikoo==null)twikoo=new TwikooApi(getSharedPreferences("comments",MODE_PRIVATE).getString("visitor",null));
        comments=new CommentScreen(article); comments.load(false);
    }
    /**
     * A minimum height of 44dp keeps each action large enough to tap.
     */
    private TextView commentAction(String value,int color,Runnable action){TextView t=label(value,13,color,true);t.setGravity(Gravity.CENTER);t.setMinHeight(dp(44));pad(t,10,4,10,4);t.setBackground(touch(0,12));t.setFocusable(true);t.setOnClickListener(v->action.run());return t;}
    private void persistCommentVisitor(){String token=twikoo.token();if(token!=null)getSharedPreferences("comments",MODE_PRIVATE).edit().putString("visitor",token).apply();}
    /**
     * Timeout, DNS and TLS errors always use the fallback. Another IOException's message is shown
     * only if it is non-empty, at most 160 characters long and contains a character in
     * U+3400–U+9FFF, so an English-only message also falls back.
     */
    private String commentError(Exception e,String fallback){if(e instanceof SocketTimeoutException||e instanceof UnknownHostException||e instanceof SSLException)return fallback;String m=e instanceof IOException?e.getMessage():null;return m==null||m.isEmpty()||m.length()>160||!m.matches("(?s).*[\\u3400-\\u9fff].*")?fallback:m;}

    /**
     * Only AdminApi.Failure messages reach the user; every other error gets a generic text.
     */
    private static String adminMessage(Exception e){return e instanceof AdminApi.Failure?e.getMessage():"无法连接后台或读取数据，请稍后再试";}
    /**
     * Captures the session and gen, and ignores the reply if the activity is gone, gen has changed
     * or the session was replaced. A 401 or 403 clears elevated and the session, so the next
     * action asks for verification again.
     */
    private void adminCall(String path,JSONObject payload,AdminReply done,Consumer<String> fail){AdminApi.Session session=adminSession;int request=gen;jobsAdmin.execute(()->{JSONObject data=null;Exception error=null;try{data=AdminApi.call(session,path,payload);}catch(Exception e){error=e;}JSONObject loaded=data;Exception failed=error;runOnUiThread(()->{if(isDestroyed()||isFinishing()||gen!=request||session!=adminSession)return;if(failed==null)done.done(loaded);else{if(failed instanceof AdminApi.Failure){int status=((AdminApi.Failure)failed).status;if(status==401||status==403){elevated=false;forgetAdmin();}}fail.accept(adminMessage(failed));}});});}
    private void adminPanel(String title,String action,Runnable run){adminEditing=false;adminModerating=false;adminDirty=false;adminBusy=false;page(3,title,action,run);}

    /**
     * Sends anyone not fully verified to profile(). Otherwise it lists posts, skipping invalid
     * slugs and labelling each with the first match among has_draft, draft and exists. On error
     * the button offers a retry while still elevated, or re-verification after a 401 or 403 has
     * cleared access.
     */
    private void showAdmin(){
        if(!(elevated&&adminSession!=null&&"admin@blog.example".equals(mail))){profile();return;}adminPanel("博客后台",  "刷新",this::showAdmin);LinearLayout panel=content();panel.addView(button("新建文章",1,x->newAdminPost()));gap(panel,8);panel.addView(button("评论管理",0,x->showModeration("",1)));gap(panel,14);panel.addView(sectionLabel("文章与草稿"));gap(panel,8);LinearLayout list=column();panel.addView(list);list.addView(label("正在读取文章…",15,muted,false));adminCall("/api/posts",null,result->{list.removeAllViews();JSONArray items=result.optJSONArray("items");if(items==null||items.length()==0){list.addView(label("暂无文章",15,muted,false));return;}list.setBackground(shape(card,cardRadius()));for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;String slug=item.optString("slug");if(!AdminApi.validSlug(slug))continue;String state=item.optBoolean("has_draft")?"有未发布草稿":item.optBoolean("draft")?"未公开":item.optBoolean("exists")?"已发布":"未发布";String date=item.optString("published");list.addView(appearanceRow(item.optString("title",slug),date+"  ·  "+state,()->openAdminPost(slug,false)));}},error->{list.removeAllViews();list.addView(label(error,15,muted,false));gap(list,10);list.addView(button(elevated?"重试":"重新验证",0,x->{if(elevated)showAdmin();else adminDialog();}));});}
}
