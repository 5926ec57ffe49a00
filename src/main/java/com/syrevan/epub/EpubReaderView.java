/*
 * Shows a fixed-layout EPUB as one or two pages per spread inside a WebView, with an optional
 * page-curl view layered over it. Book files are served by local servers, and a generated host
 * page holds a pool of seven absolutely placed divs, each with a left iframe and, in double-page
 * mode, a right one. Opening a page reuses the div that already holds that spread, or else loads
 * it into a free or farthest div; it then brings that div to the front by script and preloads the
 * neighbouring spreads. For curl transitions the divs are stacked vertically, the whole web view
 * is drawn into one bitmap, and per-page slices stored in PageSlot entries feed the curl view.
 * calculateLayout derives margins, zoom and total content size from the screen and page aspect
 * ratios, and these fields must be set before capture, cropping or HTML building read them.
 * Initialisation starts on the second layout pass, and a configuration change saves the position,
 * rebuilds every child view and reloads.
 */
package com.syrevan.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EpubReaderView extends RelativeLayout implements MediaOverlayListener, LayoutCallback {

    /**
     * Filled by backupPosition before a configuration change, so that restartLoadingAtCurrentPage
     * can reopen the same spread after every child view has been rebuilt.
     */
    int savedLeftPage;
    int savedRightPage;
    int touchStartX;
    /**
     * Set by animateTurnForward and animateTurnBackward; while it is true, further turn requests
     * are ignored.
     */
    boolean isTurning;
    Timer bringTimer;
    boolean bringStopped;
    /**
     * Target page handed to pageRunnable; scheduleDelayedPage overwrites it, so a second request
     * made before the runnable runs replaces the first target.
     */
    int pendingPageIndex;
    boolean pageLoading;
    int cacheIndex;
    private int leftPageIndex;
    private int rightPageIndex;
    private int timeForRendering;
    int delayTimeForCapture;
    private int startPageIndex;
    private LocalServer contentServer;
    private LocalServer cacheServer;
    String htmlContent;
    int scrollY;
    PageInformation pageInformation;
    String pageRequestURL;
    String linkUrl;
    boolean waitingForLoad;
    boolean sequenceBased;
    int savedOrientation;
    boolean rotationLocked;
    private WebView mediaWebView;
    private WebView scaleWebView;
    private String cacheDirectory;
    private ContentListener contentListener;
    private ContentListener contentListenerForCache;
    private ContentProvider contentProvider;
    private ContentProvider contentProviderForCache;
    StateListener stateListener;
    public String baseDirectory;
    public Book book;
    public String bookName;
    Class contentListenerClass;
    public CacheListener cacheListener;
    public float curlBottomMargin;
    public float curlLeftMargin;
    public float curlRightMargin;
    public float curlTopMargin;
    public ContentSource curlView;
    Timer cacheTimer;
    ClickListener clickListener;
    PageMovedListener pageMovedListener;
    public FixedControlView fixedControlView;
    PendingText ptext;
    public CountDownLatch latch;
    PageTransition pageTransition;
    String licenseKey;
    public State state;
    boolean licenseChecked;
    public float totalContentHeight;
    public float totalContentWidth;
    boolean licensed;
    public FixedWebView webView;
    int savedSinglePageIndex;
    /**
     * Sentinel that findSpineIndex returns for a path missing from the spine; it is kept apart
     * from -1, because -1 is a real page index: the opening page in single-page mode, or the empty
     * left slot before the first spread.
     */
    final int noPageIndex = -10;
    private float initialScale = 0.5F;
    private float minimumScale = 0.5F;
    public int topMargin = 0;
    public int leftMargin = 0;
    private int stackWidth = 12;
    /**
     * Spine indices without a cache entry, rebuilt each time caching starts; its size is the total
     * behind the progress fraction in processCapture and the finished count in stopCacheTimer.
     */
    ArrayList uncachedPages = new ArrayList<>();
    private String leftPageUrl = "about:blank";
    private String rightPageUrl = "about:blank";
    private int maxWidthForCache = 256;
    double curlQuality = 1.0;
    boolean blank = false;
    ReleaseHelper helper = new ReleaseHelper();
    public int orientation = 0;
    public int spread = 0;
    public boolean useSoftwareLayer = false;
    public int windowColor = Color.DKGRAY;
    public int backColor = Color.WHITE;
    int defaultPageMode = 8;
    MediaOverlay leftMediaOverlay = null;
    MediaOverlay rightMediaOverlay = null;
    boolean hasMediaOverlay = false;
    MediaOverlayController mediaOverlayPlayer = null;
    private MediaOverlayCallback mediaOverlayListener = null;
    /**
     * -1 means the opening position; in double-page mode this holds the left (odd) page of the
     * spread, and in single-page mode pages run -1, 1, 3 and map to spine index (page + 1) / 2.
     */
    public int currentPageIndex = -1;
    public boolean initialized = false;
    private boolean initializing = false;
    public float navigationAreaWidthRatio = 0.3F;
    /**
     * Optional decoration bitmaps; if they are set before the host page is built, they add, in
     * double-page mode only, a stack strip at both outer page edges and a 60 px strip over the
     * fold, inlined as PNG data URIs.
     */
    Bitmap stackImage = null;
    Bitmap centerImage = null;
    boolean useScaleForCachedImage = true;
    boolean useCaptureForCachedImage = true;
    boolean restoringPage = false;
    boolean directRead = false;
    public double swipeSpeedForPageTransition = 0.1F;
    public String customScript = null;
    public String customStyle = null;
    String centerImagePath = null;
    String stackImagePath = null;
    boolean autoScroll = true;
    public Handler bringHandler = new BringHandler(this);
    boolean bringReady = false;
    boolean layoutReady = true;
    boolean curlMarginsSet = false;
    boolean marginsReady = false;
    boolean layoutDone = true;
    public String encodedCenter = "";
    public String encodedStack = "";
    final Handler serverHandler = new ServerHandler(this);
    Handler delayHandler = new Handler();
    Runnable pageRunnable = new PageRunnable(this);
    /**
     * One PageSlot per host-page div, so position i matches the div with id 'div' + i; setupDivs
     * fills the list lazily, and a leftIndex of -100 marks a div that has never been given a
     * spread.
     */
    ArrayList pageBitmaps = new ArrayList<>();
    int cacheCount = 0;
    final Handler captureHandler = new CaptureHandler(this);
    Runnable captureRunnable = new CaptureRunnable(this);
    Bitmap contentBitmap = null;
    /**
     * Ratio between capture-bitmap pixels and content pixels; computeCaptureScale sets it at each
     * capture, and cropPageBitmap reuses it so the slices line up with the same coordinates.
     */
    double captureScale = 0.25;
    /**
     * Duration of the last capture in milliseconds; one second or more halves the quality used for
     * the next capture.
     */
    long captureTime = 0L;
    public int currentDivIndex = 0;
    boolean immersive = false;
    boolean configChanged = false;
    int layoutCount = 0;
    boolean initStarted = false;
    public boolean isPalaoo = false;
    String extraUrl;
    String extraTitle;

    public EpubReaderView(Context context) {
        super(context);
        initDefaults();
        setupViews();
    }

    /**
     * At construction the view has no size yet, so isPortrait is false and the single or double
     * choice in setupViews depends on spread alone; this is why spread is assigned before
     * setupViews runs.
     */
    public EpubReaderView(Context context, int spread) {
        super(context);
        initDefaults();
        this.spread = spread;
        setupViews();
    }

    public EpubReaderView(Context context, int spread, int orientation) {
        super(context);
        initDefaults();
        this.spread = spread;
        this.orientation = orientation;
        setupViews();
    }

    public EpubReaderView(Context context, int spread, int orientation, int usage) {
        super(context);
        initDefaults();
        this.spread = spread;
        this.orientation = orientation;
        setupViews();
    }

    // Builds the host page; the upper-case tokens are replaced in buildPageHtml().
    private String buildHtmlTemplate() {
        String editText = "";
        editText += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        editText += "<!DOCTYPE HTML>\n";
        editText += "<html xmlns=\"http://www.w3.org/1999/xhtml\" style='padding:0;margin:0;'>\n";
        editText += "<head>\n";
        editText += "\t<meta name = 'viewport' id='vp' content = \"width=device-width; initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes\"/>\n";
        editText += "\t<script language='javascript'>";
        editText += "\t\tvar oldColor,oldElement;";
        // The script's maxDivs is the same count that the body loop below emits, so
        // bringDivToFront walks exactly the divs that exist.
        editText += " \t\tvar maxDivs = " + getMaxDivs() + ";\n";
        editText += "\t\tvar currentDivIndex = 0;\n";
        editText += "\t\t";
        editText += "\t\t";
        // Highlights an element by id in the front div's left or right frame and remembers its
        // previous background, so restoreElementColor can put it back; only one element is
        // remembered at a time.
        editText += "\t\tfunction changeElementColor(hash,color,isLeft) {";
        editText += "\t\t\t\tvar element,iframe,innerDoc;";
        editText += "\t\t\t\tif (isLeft) {";
        editText += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);";
        editText += "\t\t\t\t}else {";
        editText += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);";
        editText += "\t\t\t\t}";
        editText += "\t\t\t\tinnerDoc = (iframe.contentDocument) ? iframe.contentDocument : iframe.contentWindow.document;";
        editText += "\t\t\t\telement=innerDoc.getElementById(hash);";
        editText += "\t\t\t\toldColor=element.style.backgroundColor;";
        editText += "\t\t\t\toldElement=element;";
        editText += "\t\t\t\telement.style.backgroundColor = color;";
        editText += "\t\t}";
        // Calls the page script's startPage inside a frame; calls for any div other than the front
        // one return at once, and errors from a frame that lacks the function are swallowed.
        editText += "\t\tfunction start(divIndex,isLeft) {";
        editText += "\t\t\tif (divIndex!=currentDivIndex) return;";
        editText += "\t\t\ttry {";
        editText += "\t\t\t\tvar element,iframe,iWindow;";
        editText += "\t\t\t\tif (isLeft) {";
        editText += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
        editText += "\t\t\t\t}else {";
        editText += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
        editText += "\t\t\t\t}";
        editText += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        editText += "\t\t\t\tif (iWindow!=null) iWindow.startPage();";
        editText += "\t\t\t}catch(err){}";
        editText += "\t\t}";
        editText += "\t\t";
        editText += "\t\t";
        editText += "\t\tfunction stop(divIndex,isLeft) {";
        editText += "\t\t\ttry {";
        editText += "\t\t\t\tvar element,iframe,iWindow;";
        editText += "\t\t\t\tif (isLeft) {";
        editText += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);";
        editText += "\t\t\t\t}else {";
        editText += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);";
        editText += "\t\t\t\t}";
        editText += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        editText += "\t\t\t\tif (iWindow!=null) iWindow.stopPage();\n";
        editText += "\t\t\t}catch(err){}";
        editText += "\t\t}";
        editText += "\t\t";
        editText += "\t\t";
        // Runs the source through the frame window's eval, so the code sees that page's own
        // globals rather than the host page's.
        editText += "\t\tfunction execute(src,isLeft) {";
        editText += "\t\t\ttry {";
        editText += "\t\t\t\tvar element,iframe,iWindow;";
        editText += "\t\t\t\tif (isLeft) {";
        editText += "\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);";
        editText += "\t\t\t\t}else {";
        editText += "\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);";
        editText += "\t\t\t\t}";
        editText += "\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;";
        editText += "\t\t\t\tif (iWindow!=null) iWindow.eval(src);";
        editText += "\t\t\t}catch(err){}";
        editText += "\t\t}";
        editText += "\t\t";
        editText += "\t\t";
        editText += "\t\tfunction restoreElementColor() {";
        editText += "\t\t\t\toldElement.style.backgroundColor=oldColor;";
        editText += "\t\t}";
        // Replaces the div's page container with a fresh iframe whose onload hook injects
        // fixedScript.js, so each page receives the helper script only after its own document has
        // loaded.
        editText += "\t\tfunction loadContentToLeftFrame(divIndex,leftSrc) {";
        editText += "\t\t\tdocument.getElementById('LeftPage'+divIndex).innerHTML = '<iframe onload=\"loadScriptForLeftFrame('+divIndex+');\" id=\"leftFrame'+divIndex+'\" src=\"'    +leftSrc+    '\" frameborder=\"no\" width=\"ABSOLUTELEFTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\"></iframe>';";
        editText += "\t\t}";
        editText += "\t\tfunction loadContentToRightFrame(divIndex,rightSrc) {";
        editText += "\t\t\tdocument.getElementById('RightPage'+divIndex).innerHTML = '<iframe onload=\"loadScriptForRightFrame('+divIndex+');\" id=\"rightFrame'+divIndex+'\" src=\"'    +rightSrc+    '\" frameborder=\"no\" width=\"ABSOLUTERIGHTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\"></iframe>';";
        editText += "\t\t}";
        // A zero-delay setTimeout defers the frame swap until the current script turn has
        // finished.
        editText += "\t\tfunction loadContentToLeft(divIndex,src) {";
        editText += "\t\t\tsetTimeout(function() {";
        editText += "\t\t\t\tloadContentToLeftFrame(divIndex,src);";
        editText += "\t\t\t},0);";
        editText += "\t\t}";
        editText += "\t\tfunction loadContentToRight(divIndex,src) {";
        editText += "\t\t\tsetTimeout(function() {";
        editText += "\t\t\t\tloadContentToRightFrame(divIndex,src);";
        editText += "\t\t\t},0);";
        editText += "\t\t}";
        editText += "\t\tfunction loadScriptForLeftFrame(divIndex) {";
        editText += "\t\t\tloadScriptForFrame(divIndex,true);";
        editText += "\t\t}";
        editText += "\t\tfunction loadScriptForRightFrame(divIndex) {";
        editText += "\t\t\tloadScriptForFrame(divIndex,false);";
        editText += "\t\t}";
        editText += "\t\tfunction testEngine() {";
        editText += "\t\t\treturn document.getElementById('body').scrollWidth;";
        editText += "\t\t}";
        // Uses contentWindow.document when contentDocument is missing; the relative script source
        // resolves against the frame document's own address.
        editText += "\t\tfunction loadScriptForFrame(divIndex,isLeft) {";
        editText += "\t\t\tvar frameName;";
        editText += "\t\t\tif (isLeft) frameName = 'leftFrame'+divIndex;";
        editText += "\t\t\telse \t\tframeName = 'rightFrame'+divIndex;";
        editText += "\t\t\tvar rawframe = document.getElementById(frameName);";
        editText += "\t\t\tvar doc = rawframe.contentDocument;";
        editText += "\t\t\tif (!doc && rawframe.contentWindow) {";
        editText += "\t\t\t\tdoc = rawframe.contentWindow.document;";
        editText += "\t\t\t}";
        editText += "\t\t\tvar script = document.createElement('script');";
        editText += "\t\t\tscript.type = \"text/javascript\";";
        editText += "\t\t\tscript.src = \"fixedScript.js\";";
        editText += "\t\t\tdoc.head.appendChild(script);";
        editText += "\t\t\t";
        editText += "\t\t}";
        editText += "\t\tfunction fitHeight(height) {";
        editText += "\t\t\talert('window.innerHeight:'+window.innerHeight);";
        editText += "\t\t\twindow.resizeTo(window.innerWidth,hegith);";
        editText += "\t\t}";
        // Records the new front div, stops media in every other div and starts it in the chosen
        // one; outside curl mode the other divs are also pushed back and hidden, while in curl
        // mode all divs stay visible because they sit one below another and the native side
        // scrolls to the one shown.
        editText += "\t\tfunction bringDivToFront(divIndex) {\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\tcurrentDivIndex = divIndex;\t\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\tfor (var i=0; i<maxDivs; i++) {\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\t\tvar targetDiv = 'div'+i;\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\t\tif (divIndex!=i) {\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\t\t\t\tstop(i,true);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        // Right-frame calls are emitted only for double pages, since single-page divs have no
        // right frame.
        if (!isSinglePaged()) editText += "stop(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        if (pageTransition != PageTransition.Curl) {
            editText += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = -10000; \t\n";
            editText += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='hidden';\n";
        }
        editText += "\t\t\t\t\t}else {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\t\t\t\tstart(i,true); \t\t\t\t\t\t\t\t\t\t\t\t\n";
        if (!isSinglePaged()) editText += "start(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";
        if (pageTransition != PageTransition.Curl) {
            editText += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = 10000;\t\n";
        }
        editText += "\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='visible';\n";
        editText += "\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\treturn 'Finished';\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        editText += "\t</script>";
        editText += "</head>\n";
        editText += "<body>\n";
        // Each div is a full spread with margin bands on all four sides painted in the window
        // colour; DIVPOS followed by the index is a per-div placeholder, which stays unambiguous
        // only while the div count is below ten, so that no DIVPOS token is a prefix of another.
        for (int i = 0; i < getMaxDivs(); i++) {
            editText += "\t<div id='div" + i + "' style='background:WINDOWCOLOR;position:absolute;top:" + "DIVPOS" + i + "px;left:0px;width:TOTALWIDTHpx;'>\n";
            editText += "\t\t<div id='TopLayer" + i + "' style='position:absolute;top:0px;left:0px;width:TOTALWIDTHpx;height:TOPMARGINpx;overflow:auto;background:WINDOWCOLOR'>\n";
            editText += "\t\t</div>\n";
            editText += "\t\t<div id='LeftLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:0px;width:LEFTMARGINpx;height:ABSOLUTEHEIGHTpx;overflow:auto;background:WINDOWCOLOR'>\n";
            editText += "\t\t</div>\n";
            editText += "\t\t<div id='LeftPage" + i + "' style='position:absolute;top:TOPMARGINpx;left:LEFTMARGINpx;width:ABSOLUTELEFTWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
            editText += "\t\t</div>\n";
            if (!isSinglePaged()) {
                editText += "\t\t<div id='RightPage" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTPAGEXpx;width:ABSOLUTERIGHTWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                editText += "\t\t</div>\n";
            }
            editText += "\t\t<div id='RightLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTLAYERXpx;width:RIGHTMARGINpx;height:ABSOLUTEHEIGHTpx;overflow:auto;background:WINDOWCOLOR'>\n";
            editText += "\t\t</div>\n";
            editText += "\t\t<div id='BottomLayer" + i + "' style='position:absolute;top:BOTTOMYpx;left:0px;width:TOTALWIDTHpx;height:BOTTOMMARGINpx;overflow:auto;background:WINDOWCOLOR'>\n";
            editText += "\t\t</div>\n";
            // Stack strips sit just inside each outer margin, and the right strip starts
            // STACKWIDTH pixels before the right margin band.
            if (stackImage != null && !isSinglePaged()) {
                editText += "\t<div id='LeftStackLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:LEFTMARGINpx;width:STACKWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                editText += "\t\t<img src='STACKPNG'  height='ABSOLUTEHEIGHTpx' width='STACKWIDTHpx' />\n";
                editText += "\t</div>\n";
                editText += "\t<div id='RightStackLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:RIGHTSTACKXpx;width:STACKWIDTHpx;height:ABSOLUTEHEIGHTpx;overflow:hidden;background:BACKCOLOR'>\n";
                editText += "\t\t<img src='STACKPNG'  height='ABSOLUTEHEIGHTpx' width='STACKWIDTHpx' />\n";
                editText += "\t</div>\n";
            }
            // The 60 px centre image is later placed 30 px left of the right page's start, so it
            // straddles the fold.
            if (centerImage != null && !isSinglePaged()) {
                editText += "\t<div id='PagesCenterLayer" + i + "' style='position:absolute;top:TOPMARGINpx;left:PAGESCENTERXpx;width:60px;height:ABSOLUTEHEIGHTpx;overflow:hidden'>\n";
                editText += "\t<img src=\"CENTERPNG\"  height='ABSOLUTEHEIGHTpx' width='60px' />\n";
                editText += "\t</div>\n";
            }
            editText += "\t</div>";
        }
        editText += "</body>\n";
        editText += "</html>\n";
        return editText;
    }

    /**
     * The content server on the first port gets the connection listener, and the cache server on
     * the second port gets none; each is built from whichever listener or provider was supplied. A
     * start failure is only logged.
     */
    private void startServers() {
        LocalConnectionListener connectionListener = new LocalConnectionListener(this);
        try {
            int contentPort = Setting.getPort0();
            int cachePort = Setting.getPort1();
            if (contentListener != null) {
                contentServer = new LocalServer(contentPort, serverHandler, baseDirectory, contentListener, connectionListener, true);
                contentServer.startServer();
            }
            if (contentProvider != null) {
                contentServer = new LocalServer(contentPort, serverHandler, baseDirectory, contentProvider, connectionListener, true);
                contentServer.startServer();
            }
            if (contentListenerForCache != null) {
                cacheServer = new LocalServer(cachePort, serverHandler, baseDirectory, contentListenerForCache, null);
                cacheServer.startServer();
            }
            if (contentProviderForCache != null) {
                cacheServer = new LocalServer(cachePort, serverHandler, baseDirectory, contentProviderForCache, null);
                cacheServer.startServer();
            }
        } catch (Exception e) {
            logDebug(e.getMessage());
        }
    }

    private void stopContentServer() {
        if (contentServer != null) {
            contentServer.stopServer();
            contentServer = null;
        }
    }

    private void stopCacheServer() {
        if (cacheServer != null) {
            cacheServer.stopServer();
            cacheServer = null;
        }
    }

    private void shutdown() {
        stopCacheServer();
        stopContentServer();
        webView.cleanup();
        webView.loadUrl("about:blank");
        stopBringTask();
    }

    /**
     * Releases the full capture and every slot's slices; when pageBitmaps is not empty it must
     * hold getMaxDivs entries, which setupDivs guarantees, since the loop indexes by the div
     * count.
     */
    final void recycleBitmaps() {
        if (contentBitmap != null) {
            if (!contentBitmap.isRecycled()) contentBitmap.recycle();
            contentBitmap = null;
        }
        if (pageBitmaps != null && pageBitmaps.size() != 0) {
            for (int i = 0; i < getMaxDivs(); i++) {
                PageSlot slot = (PageSlot) pageBitmaps.get(i);
                if (slot.leftBitmap != null) {
                    if (!slot.leftBitmap.isRecycled()) slot.leftBitmap.recycle();
                    slot.leftBitmap = null;
                }
                if (slot.rightBitmap != null) {
                    if (!slot.rightBitmap.isRecycled()) slot.rightBitmap.recycle();
                    slot.rightBitmap = null;
                }
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so the notifiers run after the current
     * work on that thread finishes; nothing is posted without a state listener.
     */
    private void postFirstRefresh() {
        if (stateListener != null) new Handler().post(new PreviewNotifier(this));
    }

    final void postSecondRefresh() {
        if (stateListener != null) new Handler().post(new PageReadyNotifier(this));
    }

    /**
     * Cancels any earlier run, resets the counter and rebuilds the list. When every page is
     * cached, or when there is no cache listener (isCached then answers true), no timer is created
     * and onCachingStarted is not called. Otherwise CacheTask runs first after 200 ms and then
     * every 100 ms on the timer's own thread.
     */
    private void startCacheTimer() {
        if (cacheTimer != null) cacheTimer.cancel();
        cacheTimer = null;
        cacheCount = 0;
        rebuildUncachedPages();
        if (uncachedPages.size() != 0) {
            if (cacheListener != null) cacheListener.onCachingStarted(uncachedPages.size());
            cacheTimer = new Timer();
            CacheTask task = new CacheTask(this);
            cacheTimer.schedule(task, 200L, 100L);
        }
    }

    final void stopCacheTimer() {
        if (cacheTimer != null) cacheTimer.cancel();
        cacheTimer = null;
        if (cacheListener != null) cacheListener.onCachingFinished(uncachedPages.size() - (cacheCount + 1));
    }

    private void rebuildUncachedPages() {
        uncachedPages.clear();
        uncachedPages = new ArrayList<>();
        for (int i = 0; i < book.spine.size(); i++) {
            if (!isCached(i)) {
                uncachedPages.add(Integer.valueOf(i));
            }
        }
    }

    /**
     * With the fixed seven divs this returns 6; the (count - 4) * 2 branch would apply only if
     * getMaxDivs grew past seven, for example nine divs would give 10.
     */
    private int getCachePageCount() {
        int count = getMaxDivs();
        return count > 7 ? (count - 4) * 2 : 6;
    }

    /**
     * Paired with getCachePageCount in loadPageContent, which steps two pages at a time, so six
     * behind and six ahead reach three spreads in each direction.
     */
    private int getLookBehindCount() {
        return 6;
    }

    /**
     * CpuFileFilter decides which entries count as cores; if the directory cannot be listed,
     * listFiles returns null, the resulting exception is caught and one core is assumed, which
     * makes isLowSpeed report a slow device.
     */
    private int countCpuCores() {
        int cores = 1;
        try {
            cores = new File("/sys/devices/system/cpu/").listFiles(new CpuFileFilter(this)).length;
        } catch (Exception e) {}
        return cores;
    }

    final void printPageIndices() {
        for (int i = 0; i < getMaxDivs(); i++) {
            int index = ((PageSlot) pageBitmaps.get(i)).index;
        }
    }

    /**
     * Draws the picture of the whole web view, every stacked div included, into one bitmap at
     * captureScale, with the canvas factor mapping picture width to bitmap width. Example: 1280 x
     * 800 content, scale 0.5, seven divs give a 640 x 2800 bitmap; a picture 1280 wide gives a
     * factor of 0.5. Runs only when no live capture exists, so recycleBitmaps must run first to
     * force a new one.
     */
    private void captureWithOld() {
        if (contentBitmap == null || contentBitmap.isRecycled()) {
            try {
                captureScale = computeCaptureScale();
                Picture picture = webView.capturePicture();
                int picWidth = picture.getWidth();
                Bitmap bitmap = Bitmap.createBitmap((int) (totalContentWidth * captureScale), (int) (totalContentHeight * getMaxDivs() * captureScale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                float changeRate = (float) (totalContentWidth * captureScale / (float) picWidth);
                canvas.scale(changeRate, changeRate);
                picture.draw(canvas);
                contentBitmap = bitmap;
                assignCachedBitmaps();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like captureWithOld but draws the web view itself, scaled from its content width in
     * pixels, and records the draw time so the next computeCaptureScale can lower the quality.
     */
    private void captureWithNew() {
        if (contentBitmap == null || contentBitmap.isRecycled()) {
            try {
                captureScale = computeCaptureScale();
                int width = webView.getContentWidthPx();
                Bitmap bitmap = Bitmap.createBitmap((int) (totalContentWidth * captureScale), (int) (totalContentHeight * getMaxDivs() * captureScale), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                float changeRate = (float) (totalContentWidth * captureScale / (float) width);
                canvas.scale(changeRate, changeRate);
                long t0 = System.currentTimeMillis();
                webView.draw(canvas);
                captureTime = System.currentTimeMillis() - t0;
                contentBitmap = bitmap;
                assignCachedBitmaps();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * curlQuality is changed in place, so reductions persist: 1.0 becomes 0.5 at the first
     * capture, a capture of a second or more then halves it to 0.25, and it never drops below
     * 0.25, so the scale returned always lies between 0.25 and 0.5.
     */
    private double computeCaptureScale() {
        if (curlQuality > 0.5) curlQuality = 0.5;
        if (captureTime >= 1000L) curlQuality *= 0.5;
        if (curlQuality < 0.25) curlQuality = 0.25;
        return curlQuality;
    }

    /**
     * Only slots whose left page is at least -1 and within two of the current left page receive
     * slices; with odd left pages this means the shown spread and one spread on each side. Free
     * slots (-100) never qualify. In double-page mode each slice is split down the middle into a
     * left and a right page.
     */
    private void assignCachedBitmaps() {
        if (pageBitmaps != null && pageBitmaps.size() != 0) {
            for (int i = 0; i < getMaxDivs(); i++) {
                PageSlot slot = (PageSlot) pageBitmaps.get(i);
                if (slot.leftIndex >= -1 && slot.leftIndex >= leftPageIndex - 2 && slot.leftIndex <= leftPageIndex + 2) {
                    Bitmap bmp = cropPageBitmap(contentBitmap, i);
                    if (isDoublePaged()) {
                        Bitmap leftBitmap = getLeftHalf(bmp);
                        Bitmap rightBitmap = getRightHalf(bmp);
                        slot.leftBitmap = leftBitmap;
                        slot.rightBitmap = rightBitmap;
                    } else {
                        slot.leftBitmap = bmp;
                    }
                }
            }
        }
    }

    /**
     * KitKat and later draw the view directly; earlier versions go through capturePicture.
     */
    final void captureContent() {
        if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
            captureWithOld();
        } else {
            captureWithNew();
        }
    }

    /**
     * Unlike the template's tag, this content carries no width=device-width; only the two scales
     * from calculateLayout are rewritten.
     */
    final void applyViewportScale() {
        evaluateScript("document.getElementById('vp').setAttribute('content','initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes');"
                .replace("INITIALSCALE", Double.toString(initialScale))
                .replace("MINIMUMSCALE", Double.toString(minimumScale)));
    }

    /**
     * The host page is stored in htmlContent before the web view requests blank.html from the
     * local content server.
     */
    private void loadBlankHtml() {
        htmlContent = buildPageHtml();
        String blankUrl = String.format("http://localhost:%d/blank.html", Setting.getPort0());
        webView.loadUrl(blankUrl);
    }

    /**
     * Resets both page URLs, builds the template and fills every token with the current geometry,
     * computing the layout first when marginsReady is false. Example for double pages with
     * leftMargin 40 and pages 600 wide: total width 40 + 600 + 600 + 40 = 1280, right page at 640,
     * right margin band at 1240, centre image at 610.
     */
    private String buildPageHtml() {
        leftPageUrl = "about:blank";
        rightPageUrl = "about:blank";
        String editText = buildHtmlTemplate();
        if (!marginsReady) {
            calculateLayout();
            marginsReady = false;
        }
        // Margins are symmetric: the right margin equals the left and the bottom equals the top.
        int rightMargin = this.leftMargin;
        int totalWidth = this.leftMargin + book.fixedWidth + book.fixedWidth + rightMargin;
        if (isSinglePaged()) {
            totalWidth = this.leftMargin + book.fixedWidth + rightMargin;
        }
        int rightPageX = book.fixedWidth + this.leftMargin;
        int rightLayerX = this.leftMargin + book.fixedWidth + book.fixedWidth;
        // Single-page mode has no right page, so the right margin band starts directly after the
        // one page.
        if (isSinglePaged()) {
            rightPageX = 0;
            rightLayerX = this.leftMargin + book.fixedWidth;
        }
        int bottomY = this.topMargin + book.fixedHeight;
        int bottomMargin = this.topMargin;
        int rightStackX = rightLayerX - stackWidth;
        String stackImage = this.encodedStack;
        String centerImage = this.encodedCenter;

        editText = editText.replace("INITIALSCALE", Double.toString(initialScale))
                .replace("MINIMUMSCALE", Double.toString(minimumScale))
                .replace("ABSOLUTELEFTWIDTH", Integer.toString(book.fixedWidth));
        editText = isSinglePaged() ? editText.replace("ABSOLUTERIGHTWIDTH", "0")
                : editText.replace("ABSOLUTERIGHTWIDTH", Integer.toString(book.fixedWidth));
        // Colours are written as six hex digits with the alpha dropped; Color.DKGRAY, for example,
        // becomes #444444.
        editText = editText.replace("ABSOLUTEHEIGHT", Integer.toString(book.fixedHeight))
                .replace("TOPMARGIN", Integer.toString(this.topMargin))
                .replace("TOTALWIDTH", Integer.toString(totalWidth))
                .replace("LEFTMARGIN", Integer.toString(this.leftMargin))
                .replace("RIGHTPAGEX", Integer.toString(rightPageX))
                .replace("RIGHTLAYERX", Integer.toString(rightLayerX))
                .replace("RIGHTMARGIN", Integer.toString(rightMargin))
                .replace("BOTTOMY", Integer.toString(bottomY))
                .replace("BOTTOMMARGIN", Integer.toString(bottomMargin))
                .replace("RIGHTSTACKX", Integer.toString(rightStackX))
                .replace("PAGESCENTERX", Integer.toString(rightPageX - 30))
                .replace("STACKWIDTH", Integer.toString(stackWidth))
                .replace("left.xhtml", leftPageUrl)
                .replace("right.xhtml", rightPageUrl)
                .replace("CENTERPNG", centerImage)
                .replace("STACKPNG", stackImage)
                .replace("WINDOWCOLOR", String.format("#%06X", 0xffffff & windowColor))
                .replace("BACKCOLOR", String.format("#%06X", 0xffffff & backColor));

        for (int i = 0; i < getMaxDivs(); i++) {
            // In curl mode each div sits one content height below the previous one (800 px content
            // puts div 3 at 2400), so all spreads can be drawn into a single capture; otherwise
            // all divs overlap at the top and visibility decides which one shows.
            if (pageTransition == PageTransition.Curl) {
                editText = editText.replace("DIVPOS" + i, Integer.toString((int) (totalContentHeight * i)));
            } else {
                editText = editText.replace("DIVPOS" + i, "0");
            }
        }
        return editText;
    }

    /**
     * Converts the screen to CSS pixels with the probe web view's zoom, then centres the spread
     * with side margins when the screen is relatively wider, or with top and bottom margins when
     * it is taller. Landscape example: 1280 x 800 at zoom 1 with two 600 x 800 pages; the ratio
     * 1.6 is at least 1200 / 800 = 1.5, so the top margin is 0, the left margin is (800 × 1.6 −
     * 1200) / 2 = 40, and the initial scale is 1280 / 1280 = 1.0.
     */
    private void calculateLayout() {
        int realWidth = getRealWidth();
        int realHeight = getRealHeight();
        double dpr = scaleWebView.getScale();
        int screenWidth = (int) ((float) realWidth / dpr);
        int screenHeight = (int) ((float) realHeight / dpr);
        int bw = book.fixedWidth;
        int bh = book.fixedHeight;
        double deviceRatio = (float) screenWidth / screenHeight;
        double bpdp = (float) (bw * 2) / bh;
        double lprop = (float) bw / bh;
        int docWidth;
        if (!isSinglePaged()) {
            docWidth = book.fixedWidth * 2;
        } else {
            docWidth = book.fixedWidth;
        }
        if (isSinglePaged()) {
            bpdp = lprop;
        }
        if (!isPortrait()) {
            if (deviceRatio >= bpdp) {
                topMargin = 0;
                leftMargin = (int) (((float) bh * deviceRatio - (float) docWidth) / 2.0);
                initialScale = (float) screenWidth / (leftMargin * 2 + docWidth);
            } else {
                leftMargin = 0;
                topMargin = ((int) (docWidth / deviceRatio) - bh) / 2;
                initialScale = (float) screenHeight / (topMargin * 2 + bh);
            }
            if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
                minimumScale = 0.1F;
            }
        }
        // In portrait the comparison uses one page's ratio, and the scale fits a single page's
        // height or width; single-page mode also pins the minimum scale to that fit so the page
        // cannot be zoomed out beyond it.
        if (isPortrait()) {
            if (deviceRatio >= lprop) {
                topMargin = 0;
                leftMargin = (int) (((float) bh * deviceRatio - (float) docWidth) / 2.0);
                initialScale = (float) screenHeight / bh;
            } else {
                leftMargin = 0;
                topMargin = ((int) (docWidth / deviceRatio) - bh) / 2;
                initialScale = (float) screenWidth / bw;
            }
            if (isSinglePaged()) {
                minimumScale = initialScale;
            } else if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
                minimumScale = 0.1F;
            }
        }
        // Curl margins are fractions of the content size, 40 / 1280 = 0.03125 in the example
        // above; they reach the curl view only once, until startInit or startRotation clears
        // curlMarginsSet.
        curlLeftMargin = (float) leftMargin / (leftMargin * 2 + docWidth);
        curlRightMargin = curlLeftMargin;
        curlTopMargin = (float) topMargin / (book.fixedHeight + topMargin * 2);
        curlBottomMargin = curlTopMargin;
        if (!curlMarginsSet) {
            curlView.setMargins(curlLeftMargin, curlTopMargin, curlRightMargin, curlBottomMargin);
            curlMarginsSet = true;
        }
        if (!isPortrait() && getOSVersion() < Build.VERSION_CODES.KITKAT) {
            initialScale = minimumScale;
        }
        if (getOSVersion() >= Build.VERSION_CODES.KITKAT) {
            minimumScale = initialScale;
        }
        // These totals drive the div offsets, captures, crops and curl geometry, so every step
        // that reads them must run after this method.
        totalContentWidth = docWidth + leftMargin * 2;
        totalContentHeight = topMargin * 2 + book.fixedHeight;
        logDebug("dpr " + dpr + " screenWidth " + screenWidth + " screenHeight " + screenHeight);
    }

    /**
     * Drops all captures and div assignments, then reloads the host page; DelayedLoad is posted
     * 400 ms later on the calling thread's looper.
     */
    final void restartLoading() {
        recycleBitmaps();
        pageBitmaps.clear();
        restoringPage = true;
        waitingForLoad = true;
        webView.resetState();
        loadBlankHtml();
        new Handler().postDelayed(new DelayedLoad(this), 400L);
    }

    /**
     * An x scale of -1 mirrors the image horizontally; the result is a new bitmap, and the source
     * is not changed.
     */
    Bitmap flipBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1.0F, 1.0F);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Cuts one spread out of the full capture by skipping the margins and moving down one content
     * height per div, all scaled. Example: div 2, 1280 x 800 content, margins 40 and 0, scale 0.5
     * give origin (20, 800) and size 600 x 400.
     */
    private Bitmap cropPageBitmap(Bitmap bitmap, int divIndex) {
        int divTop = (int) (divIndex * totalContentHeight);
        int left = this.leftMargin;
        int top = divTop + topMargin;
        int width = (int) (totalContentWidth - this.leftMargin * 2);
        int height = (int) (totalContentHeight - topMargin * 2);
        return cropBitmap(bitmap, (int) (left * captureScale), (int) (top * captureScale), (int) (width * captureScale), (int) (height * captureScale));
    }

    private Bitmap pictureToBitmap(Picture picture) {
        PictureDrawable drawable = new PictureDrawable(picture);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(drawable.getPicture());
        return bitmap;
    }

    /**
     * Each byte is offset by 0x100 so its hex form always has three digits; dropping the first
     * digit keeps two digits with any leading zero, for example 0x0A gives "10a" and then "0a".
     * Returns null if MD5 is unavailable, and the bytes use the platform default charset.
     */
    private String md5(String s) {
        String md5str = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
            md5str = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5str;
    }

    /**
     * Feeds the curl view a synthetic press at (x, y) as if the screen had been touched;
     * dispatchCurlUp ends the gesture the same way.
     */
    private void dispatchCurlDown(int x, int y) {
        MotionEvent event = makeMotionEvent(x, y, MotionEvent.ACTION_DOWN);
        curlView.processTouchEvent(event);
    }

    /**
     * From Honeycomb on, a setting hides the on-screen zoom buttons; on earlier versions a private
     * WebView field is replaced by reflection with a controller whose buttons are gone, and
     * reflection failures are only printed.
     */
    private void disableZoomControls(WebView webView) {
        if (getOSVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            try {
                Field field = WebView.class.getDeclaredField("mZoomButtonsController");
                field.setAccessible(true);
                ZoomButtonsController zoomButtonsController = new ZoomButtonsController(webView);
                zoomButtonsController.getZoomControls().setVisibility(View.GONE);
                try {
                    field.set(webView, zoomButtonsController);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the spread saved by backupPosition: single-page mode uses the saved single index,
     * never below -1, and double-page mode uses the saved left page; DelayedLoadAtPage follows 400
     * ms later.
     */
    final void restartLoadingAtCurrentPage() {
        pageBitmaps.clear();
        recycleBitmaps();
        restoringPage = true;
        waitingForLoad = true;
        webView.resetState();
        loadBlankHtml();
        if (isSinglePaged()) {
            currentPageIndex = savedSinglePageIndex;
            if (currentPageIndex < -1) currentPageIndex = -1;
        } else {
            currentPageIndex = savedLeftPage;
        }
        new Handler().postDelayed(new DelayedLoadAtPage(this), 400L);
    }

    private void applyCenterImages() {
        encodeCenterImage();
        encodeStackImage();
    }

    /**
     * Does nothing unless both the book name and the base directory are non-empty. A trailing
     * slash is removed so later joins with "/" do not double it. The viewport size is read before
     * anything that builds layout or HTML, and the images are encoded before the template reads
     * encodedCenter and encodedStack.
     */
    private void loadBook() {
        if (!bookName.isEmpty() && !baseDirectory.isEmpty()) {
            if (baseDirectory.endsWith("/")) {
                baseDirectory = baseDirectory.substring(0, baseDirectory.length() - 1);
            }
            book = new Book(directRead);
            book.fileName = bookName;
            book.baseDirectory = baseDirectory;
            book.parseXML(Setting.getPort0());
            // Any manifest item whose identifier contains palaoo_options, in any letter case, sets
            // isPalaoo, and that turns reloadPage into a no-op.
            for (int i = 0; i < book.manifest.size(); i++) {
                if (((Item) book.manifest.get(i)).identifier.toLowerCase().contains("palaoo_options")) {
                    isPalaoo = true;
                }
            }
            parseViewportMeta();
            makeCacheDirectory();
            applyCenterImages();
            makeMediaOverlay();
            new BackgroundTask(this).execute();
        }
    }

    // Reads the fixed layout size from the viewport meta of the first spine item.
    private void parseViewportMeta() {
        try {
            String fullPath = getSpineItemAt(0).fullPath;
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // a DOCTYPE's DTD and external entities are never fetched
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            NodeList nodes = builder.parse(fullPath).getElementsByTagName("meta");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                String name;
                try {
                    name = node.getAttributes().getNamedItem("name").getNodeValue();
                } catch (Exception e) {
                    continue;
                }
                if (!name.isEmpty() && name.equals("viewport")) {
                    String content;
                    try {
                        content = node.getAttributes().getNamedItem("content").getNodeValue();
                    } catch (Exception e) {
                        continue;
                    }
                    // The content is split on commas and each part on '=', with spaces trimmed;
                    // "width=600, height=800" sets 600 and 800, while parts without '=' and other
                    // keys are skipped. A non-numeric value throws and silently ends the whole
                    // parse.
                    String[] tokens = content.split(",");
                    for (int j = 0; j < tokens.length; j++) {
                        String[] subs = tokens[j].split("=");
                        if (subs.length < 2) continue;
                        subs[0] = subs[0].trim();
                        subs[1] = subs[1].trim();
                        if (subs[0].equalsIgnoreCase("width")) {
                            book.fixedWidth = Integer.parseInt(subs[1]);
                        } else if (subs[0].equalsIgnoreCase("height")) {
                            book.fixedHeight = Integer.parseInt(subs[1]);
                        }
                    }
                }
            }
        } catch (Exception e) {}
        // The ratio is computed even when parsing failed, from whatever size the book already had;
        // because this is float division, a zero height gives infinity or NaN rather than an
        // exception.
        book.fixedRatio = (float) book.fixedWidth / book.fixedHeight;
    }

    /**
     * Takes width / 2 columns from the left, and getRightHalf takes as many starting at width / 2,
     * so for an odd width such as 601 the last column is dropped.
     */
    private Bitmap getLeftHalf(Bitmap bitmap) {
        return cropBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
    }

    private Bitmap captureByPicture(WebView view) {
        Bitmap bitmap = null;
        if (view != null) {
            try {
                bitmap = pictureToBitmap(view.capturePicture());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    final void dispatchCurlUp(int x, int y) {
        MotionEvent event = makeMotionEvent(x, y, MotionEvent.ACTION_UP);
        curlView.processTouchEvent(event);
    }

    void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Matches when a spine item's full path contains the name, so a bare file name is enough; the
     * first matching item wins. In single-page mode spine index i becomes page 2i − 1 (spine 0
     * gives -1, spine 3 gives 5), and a name not found yields noPageIndex in either mode.
     */
    int findSpineIndex(String path) {
        String name = sanitizePath(path);
        if (name == null || name.isEmpty()) return -1;
        int spineIndex;
        for (spineIndex = 0; spineIndex < book.spine.size(); spineIndex++) {
            ItemRef itemRef = (ItemRef) book.spine.get(spineIndex);
            if (itemRef.fullPath.contains(name)) break;
        }
        if (spineIndex == book.spine.size()) spineIndex = noPageIndex;
        if (isSinglePaged() && spineIndex != noPageIndex) spineIndex = spineIndex * 2 - 1;
        return spineIndex;
    }

    private Bitmap getRightHalf(Bitmap bitmap) {
        return cropBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
    }

    /**
     * Draws the web view into a bitmap of one page's fixed size, with the canvas scaled by the
     * inverse of the zoom; at zoom 2 the factor is 0.5, so the content is drawn at its CSS size
     * and only the top-left page-sized area is kept. Returns null on failure.
     */
    private Bitmap captureByDraw(WebView view) {
        Bitmap bitmap = null;
        if (view != null) {
            try {
                float scale = view.getScale();
                Bitmap captured = Bitmap.createBitmap(book.fixedWidth, book.fixedHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(captured);
                float factor = 1.0F / scale;
                canvas.scale(factor, factor);
                view.draw(canvas);
                bitmap = captured;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private Bitmap captureForVersion(WebView view) {
        return getOSVersion() < Build.VERSION_CODES.KITKAT ? captureByPicture(view) : captureByDraw(view);
    }

    /**
     * pageIndex comes from the current page rather than the argument and is floored at 0; the
     * argument only sets the position fraction, for example 5 of 10 spine items gives 0.5. The
     * book is reported as one chapter with one page per spine item.
     */
    private PageInformation buildPageInformation(int pageIndex) {
        PageInformation pageInfo = new PageInformation();
        pageInfo.chapterIndex = 0;
        pageInfo.numberOfChaptersInBook = 1;
        pageInfo.pageIndex = getRealPageIndex();
        if (pageInfo.pageIndex < 0) pageInfo.pageIndex = 0;
        pageInfo.numberOfPagesInChapter = book.spine.size();
        pageInfo.pagePositionInBook = (float) pageIndex / pageInfo.numberOfPagesInChapter;
        pageInfo.pagePositionInChapter = pageInfo.pagePositionInBook;
        return pageInfo;
    }

    // True when the path is shown on the current spread or cannot be found in the spine.
    boolean isCurrentPage(String path) {
        int pageIndex = findSpineIndex(path);
        boolean notFound = pageIndex == noPageIndex;
        return pageIndex == currentPageIndex || pageIndex == currentPageIndex + 1 || notFound;
    }

    /**
     * The page opens on a later turn of the handler's looper. Because the target travels in
     * pendingPageIndex, two requests queued before either runs both open the later target.
     */
    private void scheduleDelayedPage(int page) {
        pendingPageIndex = page;
        delayHandler.postDelayed(pageRunnable, 1L);
    }

    /**
     * Hands the URL to any activity able to view it; when none exists, startActivity throws
     * ActivityNotFoundException.
     */
    void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(intent);
    }

    /**
     * Odd indices start a spread and even ones end it: 3 gives 3 and 4, and 4 also gives 3 and 4.
     * Java's remainder of -1 is -1, so -1 falls into the even branch and would give -2 and -1; the
     * final check turns it into -1 and 0.
     */
    private void setPageIndices(int index) {
        if (index % 2 == 1) {
            leftPageIndex = index;
            rightPageIndex = index + 1;
        } else {
            leftPageIndex = index - 1;
            rightPageIndex = index;
        }
        if (index == -1) {
            leftPageIndex = -1;
            rightPageIndex = 0;
        }
        currentPageIndex = leftPageIndex;
    }

    private void loadUrlInWebView(String url) {
        webView.loadUrl(url);
    }

    /**
     * Size of the div pool; the template, the slot list, the capture height and the cache counts
     * all depend on this one number.
     */
    private int getMaxDivs() {
        return 7;
    }

    /**
     * Applies the same pairing rule as setPageIndices without changing any state: 5 gives 5, 6
     * gives 5, -1 gives -1; getRightIndex mirrors it, with 5 giving 6, 6 giving 6 and -1 giving 0.
     */
    private int getLeftIndex(int index) {
        int leftIndex;
        if (index % 2 == 1) {
            leftIndex = index;
        } else {
            leftIndex = index - 1;
        }
        if (index == -1) leftIndex = -1;
        return leftIndex;
    }

    /**
     * Before KitKat the script runs by loading a javascript: URL, which returns no result; later
     * versions use evaluateJavascript, and JsResultCallback receives the result.
     */
    private void evaluateScript(String script) {
        if (getOSVersion() < Build.VERSION_CODES.KITKAT) {
            loadUrlInWebView("javascript:" + script);
        } else {
            webView.evaluateJavascript(script, new JsResultCallback(this));
        }
    }

    /**
     * Each line of time_in_state holds a frequency in kHz and the time spent at it; only
     * frequencies with non-zero time count, converted to MHz, so "1200000 5000" gives 1200.
     * Returns -1 if the file cannot be read, which isLowSpeed treats as slow. The assert runs only
     * when assertions are enabled.
     */
    public static int getMaxCPUSpeed() {
        int maxSpeed = -1;
        try (RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r")) {
            String line = null;
            int cpuSpeed;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split("\\s+");
                assert tokens.length == 2;

                // Ignore states that the CPU hasn't run at.
                if (Integer.parseInt(tokens[1]) > 0) {
                    cpuSpeed = Integer.parseInt(tokens[0]) / 1000;
                    // The largest value we read will be our max CPU frequency.
                    if (cpuSpeed > maxSpeed) maxSpeed = cpuSpeed;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return maxSpeed;
    }

    private int getRightIndex(int index) {
        int rightIndex;
        if (index % 2 == 1) {
            rightIndex = index + 1;
        } else {
            rightIndex = index;
        }
        if (index == -1) rightIndex = 0;
        return rightIndex;
    }

    /**
     * Removes every ".." sequence, so "../Text/p1.xhtml" becomes "/Text/p1.xhtml"; null or empty
     * input returns null.
     */
    private String sanitizePath(String path) {
        String bareName = null;
        if (path != null && !path.isEmpty()) {
            bareName = path;
            if (bareName.contains("..")) bareName = bareName.replace("..", "");
        }
        return bareName;
    }

    private void initDefaults() {
        timeForRendering = 1000;
        delayTimeForCapture = 2000;
        isDebugging();
    }

    /**
     * Converts a spine index to a single-page index as 2s − 1, so spine 4 gives 7; when
     * getPageSpineItem finds nothing for that page, one is subtracted.
     */
    private int spineToPageIndex(int spineIndex) {
        int pageIndex = spineIndex * 2 - 1;
        return getPageSpineItem(pageIndex) == null ? pageIndex - 1 : pageIndex;
    }

    private void logDebug(String message) {
        if (Setting.isDebug()) {
            Log.w("EPub", message);
        }
    }

    /**
     * The result is cached in licenseChecked and licensed, so isLicensed computes it only once. A
     * key must be 19 characters long, made of four dash-separated groups of four hex digits, and
     * each group must pass its own remainder test; any failure leaves licensed false.
     */
    private boolean checkLicenseKey() {
        licenseChecked = true;
        licensed = false;
        if (licenseKey == null) return licensed;
        if (licenseKey.length() != 19) return licensed;
        if (licenseKey.charAt(4) != '-') return licensed;
        if (licenseKey.charAt(9) != '-') return licensed;
        if (licenseKey.charAt(14) != '-') return licensed;

        String token0 = licenseKey.substring(0, 4);
        String token1 = licenseKey.substring(5, 9);
        String token2 = licenseKey.substring(10, 14);
        String token3 = licenseKey.substring(15, 19);
        int integer0 = convertToInt(token0);
        int integer1 = convertToInt(token1);
        int integer2 = convertToInt(token2);
        int integer3 = convertToInt(token3);
        if (integer0 == -1 || integer1 == -1 || integer2 == -1 || integer3 == -1) return licensed;
        if (integer0 % 1277 != 1 || integer1 % 2087 != 3 || integer2 % 2837 != 1 || integer3 % 3323 > 5) return licensed;

        licensed = true;
        return licensed;
    }

    /**
     * Builds colon-separated key=value fields; the license key appears only as its MD5 digest.
     */
    private String buildDiagnosticInfo() {
        String deviceName = "device=" + getDeviceName();
        String modelName = "model=" + getModelName();
        String osName = String.format("os=%d", getOSVersion());
        String appName = "application=" + getApplicationName();
        String md5Name = "key=" + md5(licenseKey);
        String version = "skyepub fix=" + ResourceLoader.getVersionString();
        String bookTitle = "title=" + book.title;
        return "platform=Android" + ":" + deviceName + ":" + modelName + ":" + osName + ":" + version + ":" + md5Name + ":" + appName + ":" + bookTitle;
    }

    /**
     * Without a cache listener every page counts as cached, which keeps startCacheTimer from
     * starting.
     */
    private boolean isCached(int pageIndex) {
        return cacheListener != null ? cacheListener.cacheExist(pageIndex) : true;
    }

    /**
     * Hex-encodes the diagnostic info into a GET query and sends it with a 300 ms connect and 500
     * ms read timeout; the response is ignored and every failure is swallowed. setupViews permits
     * network calls in its thread policy, which matters if this runs on the main thread.
     */
    final void sendStatistics() {
        try {
            String info = buildDiagnosticInfo();
            String url = "http://telemetry.example/cgi-bin/action.php?et=01&information=" + HexCodec.getInstance().encode(info);
            HttpGet get = new HttpGet(url);
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 300);
            HttpConnectionParams.setSoTimeout(httpParams, 500);
            new DefaultHttpClient(httpParams).execute(get);
        } catch (Exception e) {
        }
    }

    /**
     * Spine URLs point at the content server; replacing the content port's digits with the cache
     * port's sends the request to the cache server instead. pageLoading stays true until
     * processCapture clears it.
     */
    final void loadPageOnMediaWebView(int index) {
        pageLoading = true;
        String path = ((ItemRef) book.spine.get(index)).fullPath;
        int port0 = Setting.getPort0();
        int port1 = Setting.getPort1();
        path = path.replace(String.format("%d", port0), String.format("%d", port1));
        mediaWebView.loadUrl(path);
    }

    /**
     * Double-page mode counts one page per spine item, and single-page mode doubles that because
     * its page numbers step by two; the parity is also pushed to the curl view, so 9 items give 9
     * and odd in double mode, or 18 in single mode.
     */
    final int getPageCount() {
        int pageNumber;
        if (isSinglePaged()) {
            pageNumber = book.spine.size() * 2;
        } else {
            pageNumber = book.spine.size();
        }
        if (pageNumber % 2 == 0) {
            curlView.evenPageCount = true;
        } else {
            curlView.evenPageCount = false;
        }
        return pageNumber;
    }

    /**
     * Clears captures and media state, works out the spread, and resolves its page URLs and media
     * overlays before showing it. A div already holding the spread is only brought forward;
     * otherwise the free or farthest div is loaded and shown, and DelayedDivReset runs for it 2.5
     * s later.
     */
    private void loadPageContent(int index) {
        recycleBitmaps();
        leftPageUrl = "about:blank";
        rightPageUrl = "about:blank";
        leftMediaOverlay = null;
        rightMediaOverlay = null;
        hasMediaOverlay = false;
        setPageIndices(index);

        // The left page is used when it is in range, and -1 is accepted only in single-page mode,
        // where it maps to spine item 0; a missing spine item ends the method before anything is
        // shown.
        if (leftPageIndex >= 0 && leftPageIndex < getPageCount() || (leftPageIndex == -1 && isSinglePaged())) {
            ItemRef spineItem = getSpineItemAt(leftPageIndex);
            if (spineItem == null) return;
            leftPageUrl = spineItem.fullPath;
            if (spineItem.hasMediaOverlay) {
                try {
                    leftMediaOverlay = book.parseMediaOverlay(spineItem);
                    hasMediaOverlay = true;
                } catch (Exception e) {
                }
            } else leftMediaOverlay = null;
        }
        // A right page exists only in double-page mode; a media overlay that fails to parse is
        // ignored, and that overlay stays null.
        if (rightPageIndex < getPageCount() && !isSinglePaged()) {
            ItemRef spineItem = getSpineItemAt(rightPageIndex);
            rightPageUrl = spineItem.fullPath;
            if (spineItem.hasMediaOverlay) {
                try {
                    rightMediaOverlay = book.parseMediaOverlay(spineItem);
                    hasMediaOverlay = true;
                } catch (Exception e) {
                }
            } else rightMediaOverlay = null;
        }
        // Any playing overlay is stopped before the spread changes.
        mediaOverlayPlayer.stopAndReset();
        int divIndex = getDivIndexByPageIndex(index);
        if (divIndex == -1) {
            int emptyIndex = getEmptyDivIndexByPageIndex(index);
            loadContentToFrames(emptyIndex, leftPageIndex, rightPageIndex);
            bringDivToFront(emptyIndex);
            new Handler().postDelayed(new DelayedDivReset(this, emptyIndex), 2500L);
        } else {
            bringDivToFront(divIndex);
        }

        // preload the neighbouring spreads into free divs
        int lookBehind = getLookBehindCount();
        int lookAhead = getCachePageCount();
        // Index 0 is moved to -1 so the neighbours are stepped on odd numbers. With index 5 the
        // cursors are -1, 1, 3, 7, 9 and 11, with 5 skipped, so the current spread and six
        // neighbours fill the seven divs. An index below -1 preloads nothing. Cursors below -1
        // still count but are rejected inside loadContentToFrames.
        if (index == 0) index = -1;
        int count = 0;
        for (int cursorIndex = index - lookBehind; cursorIndex <= index + lookAhead; cursorIndex += 2) {
            if (index >= -1 && cursorIndex != index) {
                count++;
                if (getDivIndexByPageIndex(cursorIndex) == -1) loadContentToFrames(getEmptyDivIndexByPageIndex(cursorIndex), getLeftIndex(cursorIndex), getRightIndex(cursorIndex));
            }
        }

        // In curl mode the timed runnables drive the curl view: a restore shows a preview first
        // and waits longer the more spreads were preloaded, a normal open runs DelayedTurnAlt
        // after 500 ms, and DelayedTurnEnd always follows at one second.
        if (pageTransition == PageTransition.Curl) {
            if (restoringPage) {
                postFirstRefresh();
                int delay = getRestoreDelay(count);
                new Handler().postDelayed(new RotationRestorer(this), delay);
            } else {
                new Handler().postDelayed(new DelayedTurnAlt(this), 500L);
            }
            new Handler().postDelayed(new DelayedTurnEnd(this), 1000L);
        }
    }

    /**
     * Allows 650 ms per preloaded spread, or 800 ms on slow devices, cut by a fifth in single-page
     * mode: six spreads give 3900 ms, 4800 ms when slow, or 3120 ms single-page on a fast device.
     */
    private int getRestoreDelay(int count) {
        int total = (isLowSpeed() ? 800 : 650) * count;
        return isSinglePaged() ? (int) (total * 0.8) : total;
    }

    /**
     * Replaces any earlier web view, installs its clients and settings, and adds it above the
     * existing children. The JavaScript bridge is registered under the name from
     * PendingText.getCode(), LOAD_NO_CACHE makes every page load bypass the HTTP cache, and the
     * new view keeps a back-reference to this one.
     */
    private void createWebView() {
        if (webView != null) {
            removeView(webView);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView = new FixedWebView(getContext());
        webView.setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        webView.setId(101);

        WebPageClient client = new WebPageClient(this);
        client.setActivity(this);
        WebChromeHandler chromeClient = new WebChromeHandler(this);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setJavaScriptEnabled(true);
        ptext = new PendingText(this);
        webView.addJavascriptInterface(ptext, ptext.getCode());
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setBackgroundColor(0x555555);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setOnLongClickListener(new LongClickBlocker(this));
        webView.setLongClickable(false);
        if (getOSVersion() > Build.VERSION_CODES.JELLY_BEAN) webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        disableZoomControls(webView);

        webView.readerView = this;
        bringChildToFront(webView);
        addView(webView);
    }

    /**
     * Works only in curl mode; any other transition returns null. A missing capture is made on
     * demand, and the page's spread is found through its div; in double-page mode odd pages take
     * the left half and even pages the right. Returns null when no div holds the spread or its
     * slot has no slice, for example a slot outside the window that assignCachedBitmaps fills.
     */
    final Bitmap getCachedBitmap(int index) {
        Bitmap bitmap = null;
        if (pageTransition == PageTransition.Curl) {
            if (contentBitmap == null || contentBitmap.isRecycled()) captureContent();
            int divIndex = getDivIndexByPageIndex(index);
            if (divIndex >= 0 && divIndex <= getMaxDivs() - 1) {
                PageSlot slot = (PageSlot) pageBitmaps.get(divIndex);
                if (isDoublePaged()) {
                    if (index % 2 != 0) {
                        bitmap = slot.leftBitmap;
                    } else {
                        bitmap = slot.rightBitmap;
                    }
                } else {
                    bitmap = slot.leftBitmap;
                }
            }
        }
        return bitmap;
    }

    /**
     * Small 100 x 200 probe whose zoom calculateLayout reads as the device pixel ratio to convert
     * screen pixels into CSS pixels.
     */
    private void createScaleWebView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scaleWebView = new WebView(getContext());
        scaleWebView.setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = 100;
        params.height = 200;
        scaleWebView.setId(109);
        scaleWebView.getSettings().setLoadWithOverviewMode(true);
        scaleWebView.getSettings().setUseWideViewPort(true);
        scaleWebView.getSettings().setBuiltInZoomControls(true);
        scaleWebView.setScrollbarFadingEnabled(true);
        addView(scaleWebView);
    }

    /**
     * Small 100 x 200 helper view; loadPageOnMediaWebView loads spine pages into it from the cache
     * server, and processCapture can draw a view like it into a cached bitmap.
     */
    private void createMediaWebView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mediaWebView = new WebView(getContext());
        mediaWebView.setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = 100;
        params.height = 200;
        WebPageClient mediaWebPageClient = new WebPageClient(this);
        mediaWebPageClient.setActivity(this);
        mediaWebView.setWebViewClient(mediaWebPageClient);
        mediaWebView.setId(108);
        mediaWebView.getSettings().setJavaScriptEnabled(true);
        mediaWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mediaWebView.getSettings().setUseWideViewPort(true);
        mediaWebView.getSettings().setLoadWithOverviewMode(true);
        mediaWebView.setScrollbarFadingEnabled(true);
        addView(mediaWebView);
    }

    /**
     * Outside double-page mode anything below -1 is clamped to -1. The vertical scroll is saved
     * for scrollTo, and the previous highlight is reverted before loading; page information is
     * built now, but the listener is called 50 ms later.
     */
    final void openPage(int n) {
        if (!isDoublePaged() && n < -1) n = -1;
        scrollY = webView.getCurrentScrollY();
        setPageIndices(n);
        restoreElementColor();
        loadPageContent(n);
        if (pageMovedListener != null) {
            pageInformation = buildPageInformation(n);
            new Handler().postDelayed(new DelayedOpen(this), 50L);
        }
    }

    /**
     * The curl view gets its pages through PageProvider and reports turns through
     * PageChangeListener and through the callback methods implemented here.
     */
    private void createCurlView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        curlView = new ContentSource(getContext(), true);
        curlView.setPageProvider(new PageProvider(this));
        curlView.setPageChangeListener(new PageChangeListener(this));
        curlView.setBackgroundColor(windowColor);
        curlView.setCurlCallback(this);
        curlView.setLayoutParams(params);
        curlView.setRenderMode(0);
        // 2 pages side by side, or a single page
        if (!isSinglePaged()) curlView.setViewMode(2);
        else curlView.setViewMode(1);
        addView(curlView);
    }

    /**
     * Does nothing when isPalaoo is set; otherwise drops all captures and div assignments so every
     * spread loads again, clears the web view cache and reopens the spread containing the index.
     */
    final void reloadPage(int index) {
        if (!isPalaoo()) {
            recycleBitmaps();
            pageBitmaps.clear();
            restoringPage = true;
            webView.clearCache(true);
            webView.destroyDrawingCache();
            setPageIndices(index);
            openPage(currentPageIndex);
        }
    }

    private void createFixedControlView() {
        fixedControlView = new FixedControlView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        fixedControlView.setLayoutParams(params);
        fixedControlView.setReaderView(this);
        addView(fixedControlView);
    }

    /**
     * Removing every child is what lets setupViews rebuild them all after a configuration change.
     */
    private void resetViews() {
        if (webView != null) webView.loadUrl("about:blank");
        if (contentBitmap != null) {
            if (!contentBitmap.isRecycled()) contentBitmap.recycle();
            contentBitmap = null;
        }
        removeAllViews();
    }

    /**
     * Children are added in this order, and later ones draw above earlier ones: scale probe, media
     * view, curl view, web view, then the control layer on top. The thread policy for this thread
     * is replaced with one that lets network calls through. The view starts in the NORMAL state
     * with both page indices at 0.
     */
    private void setupViews() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
        resetViews();
        setBackgroundColor(0x555555);
        createScaleWebView();
        createMediaWebView();
        createCurlView();
        createWebView();
        createFixedControlView();
        state = State.NORMAL;
        leftPageIndex = 0;
        rightPageIndex = 0;
    }

    /**
     * Screen rectangle of the two-page area: content coordinates times zoom, minus scroll.
     * Example: margins 40 and 0, pages 600 x 800, zoom 1.5, no scroll gives (60, 0) to (1860,
     * 1200). The width always spans two pages, even in single-page mode.
     */
    private Rect getPageBounds() {
        float scale = webView.getScale();
        int pageTop = this.topMargin;
        int pageLeft = this.leftMargin;
        int pageWidth = book.fixedWidth * 2;
        int pageHeight = book.fixedHeight;
        int scrollX = webView.scrollOffsetX;
        int scrollY = webView.scrollOffsetY;
        int left = (int) (pageLeft * scale) - scrollX;
        int top = (int) (scale * pageTop) - scrollY;
        Rect rect = new Rect();
        rect.left = left;
        rect.top = top;
        rect.right = left + (int) (pageWidth * scale);
        rect.bottom = top + (int) (pageHeight * scale);
        return rect;
    }

    // Maps the visible part of the web view onto the curl view's coordinate range.
    private void updateCurlGeometry() {
        float aspectRatio = (float) getWidth() / getHeight();
        float scale = webView.getScale();
        int scrollX = webView.getCurrentScrollX();
        int offsetY = (int) (webView.getCurrentScrollY() - getDeltaY() * webView.getScale());
        int scrollWidth = webView.getScrollRangeX();
        float scaledHeight = scale * totalContentHeight;
        int width = getWidth();
        int height = getHeight();
        float heightRatio = aspectRatio / (totalContentWidth / totalContentHeight);
        float centerOffset = (float) (scrollWidth / 2) - width / 2;
        float centerY = (offsetY - (scaledHeight / 2.0F - height / 2)) / scaledHeight * -(heightRatio * 2.0F);
        // viewHeight is twice the visible fraction of the scroll width, and viewWidth is that
        // times the aspect ratio; when the scroll width equals the view width and nothing is
        // scrolled, the rect spans ±aspect horizontally and ±1 vertically. getDeltaY removes the
        // front div's offset so the vertical centre refers to the current spread.
        float widthRatio = (float) width / scrollWidth;
        float viewWidth = aspectRatio * 2.0F * widthRatio;
        float viewHeight = widthRatio * 2.0F;
        float left = (scrollX - centerOffset) / scrollWidth * (aspectRatio * 2.0F) - viewWidth / 2.0F;
        curlView.setViewRect(left, viewWidth + left, centerY - viewHeight / 2.0F, centerY + viewHeight / 2.0F);
    }

    /**
     * The bitmaps are encoded once, when the book loads, and the template substitutes the
     * resulting strings.
     */
    private void encodeCenterImage() {
        if (centerImage != null) encodedCenter = getStringFromBitmap(centerImage);
    }

    private void encodeStackImage() {
        if (stackImage != null) encodedStack = getStringFromBitmap(stackImage);
    }

    /**
     * Ignored while a turn is running or on the first page. Slide mode also animates the web view;
     * the curl view is brought forward in curl mode and pressed 20% of its width in from the left
     * edge, a third of the way down, and TurnBackDelayed continues the gesture 200 ms later.
     */
    private void animateTurnBackward() {
        if (!isTurning && !isFirstPage()) {
            if (pageTransition == PageTransition.Slide) animateWebView(false);
            stopBringTask();
            state = State.BUSY;
            touchStartX = (int) (curlView.getWidth() * 0.2F);
            isTurning = true;
            curlView.autoCurl = true;
            if (curlView != null) bringCurlViewToFront();
            dispatchCurlDown(touchStartX, curlView.getHeight() / 3);
            curlView.invalidate();
            new Handler().postDelayed(new TurnBackDelayed(this), 200L);
        }
    }

    /**
     * Mirrors animateTurnBackward from the right edge: a 1000 px wide view is pressed at x = 800,
     * and TurnForwardDelayed continues after 200 ms; ignored on the last page.
     */
    private void animateTurnForward() {
        if (!isTurning && !isLastPage()) {
            if (pageTransition == PageTransition.Slide) animateWebView(true);
            stopBringTask();
            state = State.BUSY;
            touchStartX = (int) (curlView.getWidth() * 0.2F);
            isTurning = true;
            curlView.autoCurl = true;
            if (curlView != null) bringCurlViewToFront();
            dispatchCurlDown(curlView.getWidth() - touchStartX, curlView.getHeight() / 3);
            curlView.invalidate();
            new Handler().postDelayed(new TurnForwardDelayed(this), 200L);
        }
    }

    /**
     * Puts the web view and then the controls above the curl view; bringReady blocks
     * startBringTask from creating another timer until bringCurlViewToFront clears it.
     */
    final void bringControlsToFront() {
        bringChildToFront(webView);
        bringChildToFront(fixedControlView);
        state = State.NORMAL;
        bringReady = true;
    }

    /**
     * In single-page mode pages map to spine items by (index + 1) / 2 with integer division, so -1
     * and 0 give 0, 1 and 2 give 1, and 3 gives 2; past the spine end the result is null.
     */
    ItemRef getPageSpineItem(int index) {
        if (isSinglePaged()) {
            index = (index + 1) / 2;
        }
        return index >= book.spine.size() ? null : (ItemRef) book.spine.get(index);
    }

    void onInitialized() {}

    /**
     * Slides the web view one full parent width out (to the left when left is true);
     * AnimationEndListener then plays the second animation, which brings it back from the opposite
     * side to rest.
     */
    public void animateWebView(boolean left) {
        Animation transAnim = getTranslateAnimation(left, false);
        Animation transAnim2 = getTranslateAnimation(left, true);
        transAnim.setAnimationListener(new AnimationEndListener(this, transAnim2));
        webView.startAnimation(transAnim);
    }

    int getSpineCount() {
        return book.spine.size();
    }

    ItemRef getSpineItemAt(int index) {
        return getPageSpineItem(index);
    }

    /**
     * Saves the position in both page numberings so the restore can use whichever mode applies
     * after rotation. Single-page example: page 5 is spine 3, which is odd, so left 3 and right 4.
     * Double-page example: left 3 gives right 4 and single index 4 × 2 − 2 = 6.
     */
    public void backupPosition() {
        if (isSinglePaged()) {
            savedSinglePageIndex = currentPageIndex;
            int spineIndex = (savedSinglePageIndex + 1) / 2;
            if (spineIndex % 2 == 0) {
                savedLeftPage = spineIndex - 1;
                savedRightPage = spineIndex;
            } else {
                savedLeftPage = spineIndex;
                savedRightPage = spineIndex + 1;
            }
        } else {
            savedLeftPage = currentPageIndex;
            savedRightPage = savedLeftPage + 1;
            savedSinglePageIndex = savedRightPage * 2 - 2;
        }
    }

    /**
     * In curl mode only, the curl view and the controls come above the web view, the control layer
     * receives the current page bounds and zoom, and bringReady is cleared so startBringTask may
     * run again.
     */
    public void bringCurlViewToFront() {
        if (pageTransition == PageTransition.Curl) {
            bringChildToFront(curlView);
            bringChildToFront(fixedControlView);
            fixedControlView.updateBounds(getPageBounds(), webView.getScale(), false);
            postInvalidate();
            bringReady = false;
        }
    }

    /**
     * In curl mode the divs are stacked, so the web view is scrolled to the chosen div's top: div
     * 3 with 800 px content at zoom 1.5 scrolls to 3600. The script then switches media playback
     * and, outside curl mode, visibility.
     */
    public void bringDivToFront(int currentDivIndex) {
        this.currentDivIndex = currentDivIndex;
        if (pageTransition == PageTransition.Curl) {
            int divTop = (int) (currentDivIndex * totalContentHeight);
            webView.scrollTo(0, (int) (divTop * webView.getScale()));
        }
        evaluateScript("bringDivToFront(" + currentDivIndex + ");");
    }

    int getRealLeftPage() {
        return getRealPageIndex(leftPageIndex);
    }

    /**
     * Takes a spine index from -1 to the last item and ignores anything outside that range;
     * single-page mode converts it to a page number first.
     */
    void goToPage(int index) {
        if (index <= book.spine.size() - 1 && index >= -1) {
            scheduleDelayedPage(isSinglePaged() ? spineToPageIndex(index) : index);
        }
    }

    public void calcGlFactors() {
        updateCurlGeometry();
    }

    public void changeBackgroundColor(int color) {
        backColor = color;
    }

    /**
     * Odd pages are left pages. The script receives the hash first and the colour second, in the
     * order its function declares.
     */
    void changeElementColor(String color, String hash, int index) {
        boolean isLeft = index % 2 == 1;
        evaluateScript(String.format("changeElementColor('%s','%s',%s);", hash, color, Boolean.toString(isLeft)));
    }

    public void changeWindowColor(int color) {
        windowColor = color;
        if (curlView != null) curlView.setBackgroundColor(windowColor);
    }

    /**
     * True when the overlay's text reference contains the page's file name, the part after the
     * last '/'; "p1.xhtml" is found in "../Text/p1.xhtml#s2".
     */
    public boolean checkTextSource(int pageIndex, String body) {
        String fullPath = getPageSpineItem(pageIndex).fullPath;
        return body.contains(fullPath.substring(fullPath.lastIndexOf('/') + 1, fullPath.length()));
    }

    /**
     * Parses hexadecimal and uses -1 for invalid input: "1a2b" gives 6699, "zzzz" gives -1.
     */
    public int convertToInt(String token) {
        int integer = -1;
        try {
            integer = Integer.parseInt(token, 16);
        } catch (NumberFormatException e) {
        }
        return integer;
    }

    /**
     * Returns null for a null, empty or recycled source or a negative origin, or when createBitmap
     * throws, for example for a rectangle reaching past the edge, in which case the error is
     * printed.
     */
    public Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        Bitmap cropped = null;
        if (bitmap != null) {
            try {
                if (bitmap.getWidth() != 0 && !bitmap.isRecycled() && x >= 0 && y >= 0) {
                    cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cropped;
    }

    @Override
    public boolean curlAvailable(boolean isLeft) {
        return true;
    }

    public void curlToLeft() {
        animateTurnBackward();
    }

    public void curlToRight() {
        animateTurnForward();
    }

    void turnForward() {
        curlToRight();
    }

    public void debug0(String message) {}

    public void debug1(String message) {}

    public void debug2(String message) {}

    public void displayIndex() {}

    void turnBackward() {
        curlToLeft();
    }

    /**
     * The script is escaped and passed as a string to execute in the front div's left frame, and
     * also in the right frame in double-page mode.
     */
    public void executeJavascript(String script) {
        String javascript = "execute('" + escapeForScript(script) + "',true); ";
        if (!isSinglePaged()) javascript += "execute('" + escapeForScript(script) + "',false); ";
        evaluateScript(javascript);
    }

    public void executeJavascript(String script, boolean isLeft) {
        String javascript = null;
        if (isLeft) {
            javascript = "execute('" + escapeForScript(script) + "',true); ";
        } else if (!isSinglePaged()) {
            javascript = "execute('" + escapeForScript(script) + "',false); ";
        }
        if (javascript != null) evaluateScript(javascript);
    }

    // Text inside a single-quoted script string.
    static String escapeForScript(String text) {
        // Backslashes are doubled before quotes are escaped, so the escapes added later are not
        // doubled again: it's becomes it\'s, and a\b becomes a\\b.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    boolean hasParallelContent() {
        return mediaOverlayPlayer != null && hasMediaOverlay;
    }

    /**
     * At page -1 this scrolls to the right end of the scroll range, otherwise to the left edge,
     * keeping the vertical offset that openPage saved.
     */
    public void fastScroll() {
        if (currentPageIndex == -1) {
            scrollTo(webView.getScrollRangeX() - getWidth());
        } else {
            scrollTo(0);
        }
    }

    public String getApplicationName() {
        int stringId = getContext().getApplicationInfo().labelRes;
        return getContext().getString(stringId);
    }

    public Book getBook() {
        return book;
    }

    public String getChapterURL(int index) {
        String url = null;
        if (index >= 0 && index < book.spine.size()) {
            url = ((ItemRef) book.spine.get(index)).fullPath;
        }
        return url;
    }

    public String getCoverURL() {
        return book.getCoverURL();
    }

    /**
     * Vertical offset of the front div when the divs are stacked in a tall web view, for example
     * 1600 for div 2 with 800 px content; zero otherwise.
     */
    public int getDeltaY() {
        return isLongWebView() ? (int) ((float) currentDivIndex * totalContentHeight) : 0;
    }

    public int getDensityDPI() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return displayMetrics.densityDpi;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * Looks a div up by the spread's left page, so either page of a spread finds it: 3 and 4 both
     * match a slot holding 3. Returns -1 when no div holds the spread.
     */
    public int getDivIndexByPageIndex(int index) {
        setupDivs();
        int indexLeft = getLeftIndex(index);
        for (int i = 0; i < pageBitmaps.size(); i++) {
            PageSlot slot = (PageSlot) pageBitmaps.get(i);
            if (slot.leftIndex == indexLeft) {
                return i;
            }
        }
        return -1;
    }

    // Returns an unused div, or else the one holding the page farthest from the requested one.
    public int getEmptyDivIndexByPageIndex(int index) {
        // Free slots are taken first, in order. Otherwise the distance between left pages decides,
        // with ties going to the lower div: slots at 1, 3 and 9 with a request for 5 give
        // distances 4, 2 and 4, so div 0 is chosen.
        setupDivs();
        int indexLeft = getLeftIndex(index);
        for (int i = 0; i < pageBitmaps.size(); i++) {
            PageSlot slot = (PageSlot) pageBitmaps.get(i);
            if (slot.leftIndex == -100) {
                return i;
            }
        }
        int farthestDivIndex = -10000;
        int maxDistance = -1000000000;
        for (int i = 0; i < pageBitmaps.size(); i++) {
            PageSlot slot = (PageSlot) pageBitmaps.get(i);
            int indexDistance = Math.abs(slot.leftIndex - indexLeft);
            if (maxDistance < indexDistance) {
                maxDistance = indexDistance;
                farthestDivIndex = i;
            }
        }
        return farthestDivIndex;
    }

    /**
     * "chap1.xhtml#p3" gives "p3", and a URL without '#' gives "".
     */
    public String getHashLocation(String urlString) {
        int loc = urlString.indexOf('#');
        String hash = "";
        if (loc != -1) {
            hash = urlString.substring(loc + 1, urlString.length());
        }
        return hash;
    }

    public int getMaxWidthForCache() {
        return maxWidthForCache;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public NavPoints getNavPoints() {
        return book.navMap;
    }

    public int getNumberOfChaptersInBook() {
        return book.spine.size();
    }

    public int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public int getPageIndexForMediaOverlay() {
        return leftPageIndex;
    }

    Parallel getParallelByIndex(int i) {
        return hasParallelContent() ? mediaOverlayPlayer.getParallel(i) : null;
    }

    /**
     * Full display height including system bars, as immersive mode needs; Jelly Bean and later
     * read the real metrics, and older versions call the hidden raw-size methods by reflection,
     * falling back to 0. The context must be an Activity, or the cast throws.
     */
    public int getRawHeight() {
        final Activity context = (Activity) getContext();
        int curRealHeight = 0;
        DisplayMetrics dm = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                try {
                    ((Integer) mGetRawW.invoke(display)).intValue();
                    curRealHeight = (Integer) mGetRawH.invoke(display);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    curRealHeight = 0;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    curRealHeight = 0;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    curRealHeight = 0;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                curRealHeight = 0;
            }
        } else {
            display.getRealMetrics(dm);
            curRealHeight = dm.heightPixels;
        }
        return curRealHeight;
    }

    public int getRawWidth() {
        final Activity context = (Activity) getContext();
        int curRealWidth = 0;
        DisplayMetrics dm = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                try {
                    curRealWidth = (Integer) mGetRawW.invoke(display);
                    ((Integer) mGetRawH.invoke(display)).intValue();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    curRealWidth = 0;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    curRealWidth = 0;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    curRealWidth = 0;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                curRealWidth = 0;
            }
        } else {
            display.getRealMetrics(dm);
            curRealWidth = dm.widthPixels;
        }
        return curRealWidth;
    }

    /**
     * Raw height is used only when immersive on KitKat and later, otherwise the view's own height;
     * getRealWidth instead uses the raw width whenever immersive, and otherwise the display width
     * rather than the view width.
     */
    public int getRealHeight() {
        return immersive && getOSVersion() >= Build.VERSION_CODES.KITKAT ? getRawHeight() : getHeight();
    }

    /**
     * In single-page mode this gives the spine index: -1 gives 0, 1 gives 1, 3 gives 2.
     */
    public int getRealPageIndex() {
        if (isSinglePaged()) {
            return (currentPageIndex + 1) / 2;
        } else {
            return currentPageIndex;
        }
    }

    public int getRealPageIndex(int index) {
        if (isSinglePaged()) {
            return (index + 1) / 2;
        } else {
            return index;
        }
    }

    public int getRealWidth() {
        return immersive ? getRawWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * PNG compression ignores the quality argument; the result is a data URI ready for an img src
     * in the host page.
     */
    public String getStringFromBitmap(Bitmap bitmapPicture) {
        final int COMPRESSION_QUALITY = 100;
        String encodedImage;
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bitmapPicture.compress(Bitmap.CompressFormat.PNG, COMPRESSION_QUALITY, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        encodedImage = "data:image/png;base64," + encodedImage;
        return encodedImage;
    }

    /**
     * Positions are fractions of the parent width: the outgoing slide runs from 0 to -1 or +1 over
     * 350 ms, and the return runs from +1 or -1 back to 0 over 150 ms.
     */
    public Animation getTranslateAnimation(boolean left, boolean isCancelling) {
        int duration = 0;
        float x1 = 0, x2 = 0;
        if (!isCancelling) {
            duration = 350;
            x1 = 0;
            x2 = left ? -1 : 1;
        } else {
            duration = 150;
            x1 = left ? 1 : -1;
            x2 = 0;
        }
        TranslateAnimation transAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, x1, Animation.RELATIVE_TO_PARENT, x2,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        transAnim.setDuration(duration);
        return transAnim;
    }

    public String getVersion() {
        return ResourceLoader.getVersionString();
    }

    public boolean isDebugging() {
        return Debug.isDebuggerConnected();
    }

    public boolean isDoublePaged() {
        return !isPortrait() && isDoublePagedForLandscape();
    }

    /**
     * spread values 8 and 2 mean single pages, and every other value means double pages in
     * landscape.
     */
    public boolean isDoublePagedForLandscape() {
        boolean doublePage = false;
        if (spread != 8) {
            if (spread == 0) {
                doublePage = true;
            } else if (spread == 4) {
                doublePage = true;
            } else if (spread == 1) {
                doublePage = true;
            } else if (spread != 2) {
                doublePage = true;
            }
        }
        return doublePage;
    }

    public boolean isFirstPage() {
        return currentPageIndex <= 0;
    }

    public boolean isHeavyBook() {
        return book.isPubCoder;
    }

    public boolean isLastPage() {
        // single pages run -1, 1, 3, ..., so the last one is getPageCount() - 3
        return currentPageIndex >= getPageCount() - (isSinglePaged() ? 3 : 2);
    }

    public boolean isLicensed() {
        return licenseChecked ? licensed : checkLicenseKey();
    }

    /**
     * The content height divided by the zoom is compared with twice one spread's height; stacked
     * divs exceed it, for example 7 × 800 = 5600 against 1600.
     */
    public boolean isLongWebView() {
        int webViewHeight = (int) ((double) webView.getContentHeight() / webView.getScale());
        int limit = (int) (totalContentHeight) * 2;
        return webViewHeight > limit;
    }

    /**
     * A device is slow if the OS predates Jelly Bean, fewer than four cores are found, or the top
     * frequency is under 1200 MHz; read failures (one core, -1 MHz) also count as slow. The sysfs
     * files are read again on every call.
     */
    public boolean isLowSpeed() {
        int maxCPUSpeed = getMaxCPUSpeed();
        int cores = countCpuCores();
        boolean lowSpeed = getOSVersion() < Build.VERSION_CODES.JELLY_BEAN;
        if (cores < 4) {
            lowSpeed = true;
        } else if (maxCPUSpeed < 1200) {
            lowSpeed = true;
        }
        logDebug(String.format("OS Version %d CPU Speed %d CPU Cores %d", getOSVersion(), maxCPUSpeed, cores));
        return lowSpeed;
    }

    /**
     * This and the two playing checks below return false whenever there is no player or the spread
     * has no overlay.
     */
    boolean isMediaOverlayAvailable() {
        if (hasParallelContent() == false) return false;
        return hasMediaOverlay;
    }

    public boolean isPalaoo() {
        return isPalaoo;
    }

    boolean isPlayingPaused() {
        if (hasParallelContent() == false) return false;
        return mediaOverlayPlayer.isPlayerReady();
    }

    boolean isPlayingStarted() {
        if (hasParallelContent() == false) return false;
        return mediaOverlayPlayer.isActive();
    }

    /**
     * Compares the view's own size, so before the first layout, at 0 x 0, it reports landscape.
     */
    public boolean isPortrait() {
        return getHeight() > getWidth();
    }

    public boolean isSinglePaged() {
        return !isDoublePaged();
    }

    /**
     * Left indices below -1 are rejected before the slot changes. Out-of-range pages get an empty
     * URL, a missing left spine item aborts the call, and URLs carry the "-normal" suffix. The
     * slot records the new spread and drops its old slices before the script runs, so no slice of
     * the previous spread stays attached.
     */
    public void loadContentToFrames(int divIndex, int leftIndex, int rightIndex) {
        if (leftIndex < -1) return;
        String leftUrl;
        String rightUrl = "";
        if (leftIndex >= 0 && leftIndex < getPageCount() || (leftIndex == -1 && isSinglePaged())) {
            ItemRef spineItem = getSpineItemAt(leftIndex);
            if (spineItem == null) return;
            leftUrl = spineItem.fullPath + "-normal";
        } else {
            leftUrl = "";
        }
        if (!isSinglePaged() && rightIndex >= 0 && rightIndex < getPageCount()) {
            rightUrl = getSpineItemAt(rightIndex).fullPath + "-normal";
        }

        PageSlot slot = (PageSlot) pageBitmaps.get(divIndex);
        slot.leftIndex = leftIndex;
        slot.rightIndex = rightIndex;
        if (slot.leftBitmap != null) {
            if (!slot.leftBitmap.isRecycled()) slot.leftBitmap.recycle();
            slot.leftBitmap = null;
        }
        if (slot.rightBitmap != null) {
            if (!slot.rightBitmap.isRecycled()) slot.rightBitmap.recycle();
            slot.rightBitmap = null;
        }

        evaluateScript("loadContentToLeftFrame(" + divIndex + ",'" + escapeForScript(leftUrl) + "');");
        String js1 = "loadContentToRightFrame(" + divIndex + ",'" + escapeForScript(rightUrl) + "');";
        if (!isSinglePaged()) evaluateScript(js1);
    }

    /**
     * Saves the current request for unlockRotation, then pins the present orientation: in
     * portrait, rotations 90 and 180 choose reverse portrait; in landscape, rotations other than 0
     * and 90 choose reverse landscape. Before Froyo only the plain orientations are used.
     */
    public void lockRotation() {
        Activity activity = (Activity) getContext();
        savedOrientation = activity.getRequestedOrientation();
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_180) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * "book.epub" gives base/book/caches. Returns true only when this call creates the directory,
     * and false if it already existed or creation failed.
     */
    public boolean makeCacheDirectory() {
        String spareName = bookName.replace(".epub", "");
        cacheDirectory = baseDirectory + "/" + spareName + "/caches";
        File dir = new File(cacheDirectory);
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return false;
    }

    /**
     * The controller reports back through this view's listener methods, and sequenceBased is read
     * here to set its paused flag, so setSequenceBasedForMediaOverlay has an effect only if called
     * before loadBook.
     */
    public void makeMediaOverlay() {
        mediaOverlayPlayer = new MediaOverlayController(getContext());
        mediaOverlayPlayer.setListener(this);
        mediaOverlayPlayer.setPaused(sequenceBased);
    }

    public MotionEvent makeMotionEvent(int x, int y, int type) {
        return MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                type,
                x,
                y,
                0
        );
    }

    @Override
    public void makeParallels(ArrayList array) {
        if (hasMediaOverlay == false) return;
        String opfLocation = book.opfDir;
        int parallel_index = 0;
        if (leftMediaOverlay != null) {
            ArrayList parallels = leftMediaOverlay.getParallels();
            for (int i = 0; i < parallels.size(); i++) {
                Parallel parallel = (Parallel) parallels.get(i);
                parallel.pageIndex = leftPageIndex;
                parallel.parallelIndex = parallel_index;
                parallel.hash = getHashLocation(parallel.text.src);
                if (parallel.audio.src.indexOf("../") != -1) {
                    parallel.audio.src = parallel.audio.src.replace("../", "");
                }
                parallel.audio.file = opfLocation + "/" + parallel.audio.src;
                if (checkTextSource(parallel.pageIndex, parallel.text.src)) {
                    array.add(parallel);
                    parallel_index++;
                }
            }
        }
        if (rightMediaOverlay != null && !isSinglePaged()) {
            ArrayList parallels = rightMediaOverlay.getParallels();
            for (int i = 0; i < parallels.size(); i++) {
                Parallel parallel = (Parallel) parallels.get(i);
                parallel.pageIndex = rightPageIndex;
                parallel.parallelIndex = parallel_index;
                parallel.hash = getHashLocation(parallel.text.src);
                if (parallel.audio.src.indexOf("../") != -1) {
                    parallel.audio.src = parallel.audio.src.replace("../", "");
                }
                parallel.audio.file = opfLocation + "/" + parallel.audio.src;
                if (checkTextSource(parallel.pageIndex, parallel.text.src)) {
                    array.add(parallel);
                    parallel_index++;
                }
            }
        }
    }

    @Override
    public void moveCancelled() {
        state = State.BUSY;
    }

    @Override
    public void moveDone() {
    }

    /**
     * Converts the curl view's index into a page: after a forward turn, curl index 4 opens page 7;
     * movedToPrev uses 2 × index − 5, so index 4 opens page 3.
     */
    @Override
    public void movedToNext() {
        state = State.BUSY;
        int page = curlView.getCurrentIndex();
        openPage(page * 2 - 1);
    }

    @Override
    public void movedToPrev() {
        state = State.BUSY;
        int page = curlView.getCurrentIndex();
        openPage(page * 2 - 5);
    }

    /**
     * The position is saved before the views and bitmaps are discarded; layoutReady and
     * configChanged mark the rebuild, and ConfigDelayed takes over 500 ms later.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        backupPosition();
        recycleBitmaps();
        super.onConfigurationChanged(newConfig);
        layoutReady = false;
        configChanged = true;
        setupViews();
        new Handler().postDelayed(new ConfigDelayed(this), 500L);
    }

    /**
     * Ports are reset and both servers stopped; media overlay players are released only if the
     * current spread had an overlay.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        webView.getSettings().setBuiltInZoomControls(true);
        Setting.resetPorts();
        shutdown();
        if (hasMediaOverlay) {
            mediaOverlayPlayer.releaseAll();
        }
        if (helper != null) {
            helper.release();
        }
        if (cacheTimer != null) cacheTimer.cancel();
        removeAllViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutDone = true;
        // initialization starts on the second layout pass
        if (layoutCount > 0) {
            if (initialized == false) {
                // initStarted makes startInit run once, even when layout passes repeat before
                // initialized is set.
                if (initStarted == false) {
                    initStarted = true;
                    startInit();
                }
            }
        }
        layoutCount++;
    }

    @Override
    public void onParallelCompleted(Parallel parallel) {
        if (mediaOverlayListener != null) mediaOverlayListener.onParallelEnded(parallel);
    }

    @Override
    public void onParallelStart(Parallel parallel) {
        if (mediaOverlayListener != null) mediaOverlayListener.onParallelStarted(parallel);
    }

    @Override
    public void onParallelsCompleted() {
        if (mediaOverlayListener != null) mediaOverlayListener.onParallelsEnded();
    }

    int parallelCount() {
        return hasParallelContent() ? mediaOverlayPlayer.size() : 0;
    }

    void pausePlayingParallel() {
        if (hasParallelContent()) mediaOverlayPlayer.stopPlayer();
    }

    void playFirstParallel() {
        if (hasParallelContent()) mediaOverlayPlayer.start();
    }

    void playNextParallel() {
        if (hasParallelContent()) mediaOverlayPlayer.next();
    }

    void playParallel(Parallel parallel) {
        if (hasParallelContent()) mediaOverlayPlayer.playParallel(parallel);
    }

    void playParallelByIndex(int index) {
        if (hasParallelContent()) mediaOverlayPlayer.seekTo(index);
    }

    void playPrevParallel() {
        if (hasParallelContent()) mediaOverlayPlayer.previous();
    }

    /**
     * Reports progress as a fraction of the uncached pages, so the third capture out of ten
     * reports 0.3; the counter advances and pageLoading clears even when no bitmap was made or no
     * listener is set.
     */
    public void processCapture(WebView webView) {
        if (cacheListener != null) {
            Bitmap bitmap = captureForVersion(webView);
            if (bitmap != null) cacheListener.onCached(cacheIndex, bitmap, (double) (cacheCount + 1) / uncachedPages.size());
        }
        pageLoading = false;
        cacheCount++;
    }

    void restoreElementColor() {
        evaluateScript("restoreElementColor();");
    }

    void resumePlayingParallel() {
        if (hasParallelContent()) mediaOverlayPlayer.resumePlayer();
    }

    public void scrollTo(int x) {
        webView.scrollTo(x, scrollY);
    }

    public void setAutoScroll(boolean bscroll) {
        autoScroll = bscroll;
    }

    public void setCacheListener(CacheListener listener) {
        this.cacheListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public void setContentListener(ContentListener _contentListener) {
        this.contentListener = _contentListener;
    }

    public void setContentListenerClass(Class _contentListenerClass) {
        this.contentListenerClass = _contentListenerClass;
    }

    public void setContentListenerForCache(ContentListener _contentListener) {
        this.contentListenerForCache = _contentListener;
    }

    public void setContentProvider(ContentProvider _contentProvider) {
        this.contentProvider = _contentProvider;
    }

    public void setContentProviderForCache(ContentProvider _contentProvider) {
        this.contentProviderForCache = _contentProvider;
    }

    /**
     * Zero or negative values become 0.5 and values above 1 become 1; computeCaptureScale later
     * caps the value at 0.5 anyway.
     */
    public void setCurlQuality(double quality) {
        this.curlQuality = quality;
        if (this.curlQuality <= 0.0) {
            this.curlQuality = 0.5;
        }
        if (this.curlQuality > 1.0) {
            this.curlQuality = 1.0;
        }
    }

    public void setCustomScript(String _customScript) {
        this.customScript = _customScript;
    }

    public void setCustomStyle(String _customStyle) {
        this.customStyle = _customStyle;
    }

    public void setDelayTimeForCapture(int delay) {
        this.delayTimeForCapture = delay;
    }

    public void setDirectRead(boolean _directRead) {
        this.directRead = _directRead;
    }

    public void setImmersiveMode(boolean _immersive) {
        this.immersive = _immersive;
    }

    public void setLicenseKey(String _licenseKey) {
        licenseKey = _licenseKey;
    }

    public void setMaxWidthForCache(int _maxWidthForCache) {
        maxWidthForCache = _maxWidthForCache;
    }

    public void setMediaOverlayListener(MediaOverlayCallback listener) {
        this.mediaOverlayListener = listener;
    }

    public void setNavigationAreaWidthRatio(float ratio) {
        this.navigationAreaWidthRatio = ratio;
    }

    public void setPageMovedListener(PageMovedListener listener) {
        this.pageMovedListener = listener;
    }

    /**
     * On a slow device curl is replaced by slide, unless the two-argument form is called with
     * forcedTransition. Must be set before the host page is built, because the template depends on
     * it.
     */
    public void setPageTransition(PageTransition _pageTransition) {
        this.pageTransition = _pageTransition;
        if (isLowSpeed() && pageTransition == PageTransition.Curl) {
            pageTransition = PageTransition.Slide;
        }
    }

    public void setPageTransition(PageTransition _pageTransition, boolean forcedTransition) {
        this.pageTransition = _pageTransition;
        if (isLowSpeed() && !forcedTransition && pageTransition == PageTransition.Curl) {
            pageTransition = PageTransition.Slide;
        }
    }

    public void setPagesCenterImage(Bitmap image) {
        this.centerImage = image;
    }

    public void setPagesCenterImagePath(String path) {
        this.centerImagePath = path;
    }

    public void setPagesStackImage(Bitmap image) {
        this.stackImage = image;
    }

    public void setPagesStackImagePath(String path) {
        this.stackImagePath = path;
    }

    public void setRotationLocked(boolean locked) {
        if (locked) {
            lockRotation();
        } else {
            unlockRotation();
        }
        rotationLocked = locked;
    }

    void setSequenceBasedForMediaOverlay(boolean _sequenceBased) {
        sequenceBased = _sequenceBased;
    }

    public void setStartPageIndex(int _startPageIndex) {
        startPageIndex = _startPageIndex < -1 ? -1 : _startPageIndex;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    /**
     * Values of zero or below become 0.1, values of 5 or more become 2.0, and values in between
     * pass unchanged.
     */
    public void setSwipeSpeedForPageTransition(double swipeSpeedForPageTransition) {
        this.swipeSpeedForPageTransition = swipeSpeedForPageTransition;
        if (swipeSpeedForPageTransition <= 0) {
            this.swipeSpeedForPageTransition = 0.1f;
        } else if (swipeSpeedForPageTransition >= 5.0) {
            this.swipeSpeedForPageTransition = 2.0f;
        }
    }

    public void setTimeForRendering(int time) {
        this.timeForRendering = time;
    }

    public void setUserInteractionEnabled(boolean enabled) {
        fixedControlView.setUserInteractionEnabled(enabled);
        webView.setUserInteractionEnabled(enabled);
    }

    /**
     * Builds the slot list once, sized to the div pool, with every slot marked free; later calls
     * keep the existing assignments.
     */
    public void setupDivs() {
        if (pageBitmaps.size() == 0) {
            for (int i = 0; i < getMaxDivs(); i++) {
                PageSlot slot = new PageSlot(this);
                slot.index = i;
                slot.leftIndex = -100;
                slot.rightIndex = -100;
                pageBitmaps.add(slot);
            }
        }
    }

    /**
     * Nothing starts while bringReady is set; any running timer is cancelled first so only one
     * exists, and BringTask runs every 100 ms after an initial 100 ms on the timer's thread.
     */
    public void startBringTask() {
        if (bringReady == false) {
            stopBringTask();
            bringStopped = false;
            bringTimer = new Timer();
            BringTask task = new BringTask(this);
            bringTimer.schedule(task, 100L, 100L);
        }
    }

    public void startCaching() {
        startCacheTimer();
    }

    /**
     * Called once by onLayout. The servers are started before the book is parsed, and parseXML
     * receives the content port. The start page is converted to single-page numbering when needed.
     * On KitKat and later the wide viewport and overview mode are turned off and InitDelayed
     * continues after 500 ms, while older versions reload at once; exceptions are swallowed.
     */
    public void startInit() {
        try {
            startServers();
            if (useSoftwareLayer) webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            loadBook();
            onInitialized();
            if (isSinglePaged()) {
                currentPageIndex = spineToPageIndex(startPageIndex);
            } else {
                currentPageIndex = startPageIndex;
            }
            if (getOSVersion() >= Build.VERSION_CODES.KITKAT) {
                curlMarginsSet = false;
                marginsReady = false;
                webView.getSettings().setUseWideViewPort(false);
                webView.getSettings().setLoadWithOverviewMode(false);
                new Handler().postDelayed(new InitDelayed(this), 500L);
            } else {
                restartLoading();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The script's start ignores any div other than the front one.
     */
    public void startPage(int page) {
        String javascript = "start(_PAGE_,true); ";
        if (!isSinglePaged()) javascript += "start(_PAGE_,false); ";
        javascript = javascript.replace("_PAGE_", Integer.toString(page));
        evaluateScript(javascript);
    }

    /**
     * Splits like startInit: KitKat and later reset the margin flags and viewport settings and
     * continue in RotationDelayed after 500 ms, while older versions reload at the saved page at
     * once.
     */
    public void startRotation() {
        if (getOSVersion() >= Build.VERSION_CODES.KITKAT) {
            curlMarginsSet = false;
            marginsReady = false;
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            new Handler().postDelayed(new RotationDelayed(this), 500L);
        } else {
            curlMarginsSet = false;
            marginsReady = false;
            configChanged = false;
            restartLoadingAtCurrentPage();
        }
    }

    public void stopBringTask() {
        if (bringTimer != null) bringTimer.cancel();
        bringStopped = true;
        bringTimer = null;
    }

    public void stopCaching() {
        stopCacheTimer();
    }

    public void stopPage(int page) {
        String javascript = "stop(_PAGE_,true); ";
        if (!isSinglePaged()) javascript += "stop(_PAGE_,false); ";
        javascript = javascript.replace("_PAGE_", Integer.toString(page));
        evaluateScript(javascript);
    }

    void stopPlayingParallel() {
        if (hasParallelContent()) mediaOverlayPlayer.releaseAll();
    }

    /**
     * Maps the page number to the curl view's index: page 4 gives 3, page 3 gives 3, and page -1
     * gives 1, since -1 takes the odd branch and (−2) / 2 + 2 = 1.
     */
    public void syncCurlView() {
        if (curlView != null) {
            int page = currentPageIndex;
            if (page % 2 == 0) {
                curlView.setCurrentIndex(page / 2 + 1);
            } else {
                page = page - 1;
                curlView.setCurrentIndex(page / 2 + 2);
            }
        }
    }

    /**
     * setRotationLocked updates rotationLocked only after calling this, so here it still holds the
     * previous state: an existing lock restores the request saved by lockRotation, and otherwise
     * the orientation is left unspecified.
     */
    public void unlockRotation() {
        Activity activity = (Activity) getContext();
        if (rotationLocked) {
            activity.setRequestedOrientation(savedOrientation);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void useSoftwareLayer() {
        useSoftwareLayer = true;
    }
}
