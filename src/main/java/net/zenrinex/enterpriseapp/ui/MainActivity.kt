/*
 * Shows the enterprise web site in a full-screen WebView and keeps the native screen in step with
 * it. On creation the activity asks for location permissions, fetches a push token and then
 * configures and loads the WebView. The WebViewClient keeps the app's own host and two other
 * listed hosts inside the WebView. It sends phone and mail links to system apps and opens every
 * other link in a Custom Tab. Intercepted requests are answered from bundled assets where a file
 * matches, and they restyle the status bar, background and logo by URL section. Loading, content
 * and error views switch through the page callbacks and the isErrorOnPage flag. File-chooser
 * callbacks are held until onActivityResult answers them, and each location fix resends the token
 * with coordinates through Retrofit.
 */
package net.zenrinex.enterpriseapp.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.location.Location
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.tbruyelle.rxpermissions2.RxPermissions
import com.yayandroid.locationmanager.base.LocationBaseActivity
import com.yayandroid.locationmanager.configuration.Configurations
import com.yayandroid.locationmanager.configuration.LocationConfiguration

import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import net.zenrinex.enterpriseapp.R
import net.zenrinex.enterpriseapp.data.model.BaseResponse
import net.zenrinex.enterpriseapp.data.model.Token
import net.zenrinex.enterpriseapp.data.remote.EGLApiInterface
import net.zenrinex.enterpriseapp.utils.getCacheStatus
import net.zenrinex.enterpriseapp.utils.getLocalToken
import net.zenrinex.enterpriseapp.utils.updateTokenLocally

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The base class supplies getLocation() and calls back into the overridden
 * getLocationConfiguration, onLocationChanged and onLocationFailed below.
 */
class MainActivity : LocationBaseActivity() {

    /**
     * Counts the pages that finished without error. showContent reloads while this is below 2, so
     * the first successful load is followed by exactly one forced reload.
     */
    private var noLoaded: Int = 0

    /**
     * A "file:"-prefixed path of the camera temp file made by onShowFileChooser. onActivityResult
     * returns it when the result intent carries no data string.
     */
    private var mCameraPhotoPath: String? = null


    internal lateinit var rxPermissions: RxPermissions
    /**
     * Holds the permission subscription so onDestroy can dispose it.
     */
    internal var compositeDisposable: CompositeDisposable = CompositeDisposable()
    private val TAG = MainActivity::class.java.simpleName

    /**
     * The legacy chooser keeps its camera target here, because the camera app returns no URI when
     * it writes to EXTRA_OUTPUT.
     */
    private var mCapturedImageURI: Uri? = null
    /**
     * Only one chooser request may be pending at a time. Each callback is answered once and then
     * set back to null.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mUploadMessage: ValueCallback<Uri>? = null

    /**
     * Kotlin initialises properties in declaration order, so this must stay above apiService,
     * which is built from it when the activity is constructed.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("https://app.portal.example")
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val apiService: EGLApiInterface = retrofit.create(EGLApiInterface::class.java)

    /**
     * Stays null until the location library reports a fix. Tokens sent before then carry null
     * latitude and longitude.
     */
    private var currentLocation: Location? = null
    /**
     * Written by changeStatusBarColor. getBrowserColor reads it to tint Custom Tabs, so an
     * external link takes the colour of the last section visited.
     */
    private var prevSubsidiary = "group"

    /**
     * WebView still calls onPageFinished after a failed main-frame load. This flag, set by
     * showError and cleared in onPageStarted, stops that call from replacing the error screen with
     * empty content.
     */
    private var isErrorOnPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the window is themed before any content
        // is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setup()
    }

    /**
     * The synthetic view references used here only work after setContentView has run. Token
     * fetching and WebView loading start in parallel, and neither one waits for the permission
     * result.
     */
    private fun setup() {
        // Initialize retry button
        retryBtn.setOnClickListener {
            // Retry reloads through JavaScript in the current document rather than loading a fixed
            // URL.
            refreshPage()
        }
        // Make instance of RxPermissions
        // Request location runtime permissions
        initRxPermissions()

        // Initialize analytics
        initAnalytics()

        // Get InstanceId Token
        getInstanceId()

        // Initialize Webview
        initWebView()
    }

    private fun initRxPermissions() {
        rxPermissions = RxPermissions(this)
        // requestEach emits one result per permission name. When both are granted, getLocation can
        // run twice.
        val disposable = rxPermissions.requestEach(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
            .subscribe { permission ->
                if (permission.name == ACCESS_FINE_LOCATION || permission.name == ACCESS_COARSE_LOCATION) {
                    if (permission.granted) {
                        getLocation()
                    }
                }
            }
        compositeDisposable.add(disposable)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {

        // The stored flag from getCacheStatus decides this. clearCache(true) also deletes the
        // cache files on disk.
        if(getCacheStatus(this)){
            webView.clearCache(true)
            Log.e("HELLO", "Clearing cache");
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            acceptCookie()
        }
        // setAcceptThirdPartyCookies exists only from API 21, hence the version check below.
        CookieManager.setAcceptFileSchemeCookies(true)
        CookieManager.getInstance().setAcceptCookie(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // This replaces the default user agent completely, so the server sees only this string and
        // no WebView version details.
        webView.settings.userAgentString = "enterpriseapp-android-v1"
        webView.settings.javaScriptEnabled = true
            // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired. Fresh content
            // therefore depends on the cache clearing above.
            webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.settings.setAppCacheEnabled(true)
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.allowFileAccess = true

        webView.webViewClient = object : WebViewClient() {

            // Every navigation starts by showing the loading screen and forgetting any earlier
            // error.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                isErrorOnPage = false
                showLoading()
            }

            // Content appears only for loads that ended without a main-frame error. The finished
            // URL then picks the darker status bar shade.
            override fun onPageFinished(view: WebView, url: String) {
                if (!isErrorOnPage) showContent(url)
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // A null request compares as not false, so it counts as a main-frame failure. Only
                // subresource errors are ignored.
                if (request?.isForMainFrame != false) showError()
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // This runs on a WebView worker thread, not the UI thread. A null result from
                // handleUrlLoading means the request goes to the network.
                val response: WebResourceResponse? = handleUrlLoading(request)
                return response ?: super.shouldInterceptRequest(view, request)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                val url = request?.url?.toString()
                if (url?.let {
                        val host = Uri.parse(it).host
                        host == getString(R.string.enterprise_host) ||
                        host == "prod.theteller.net" ||
                        host == "test.theteller.net"
                    } == true) {
                    // The colours change when navigation is approved, before the page has loaded.
                    changeStatusBarColor(url)
                    return false
                } else if (url?.startsWith("tel:") == true) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                } else if (url?.startsWith("mailto") == true) {
                    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(MailTo.parse(url).to))
                    startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"))
                } else {
                    val redirectTo: String? = if (url?.startsWith("http://") == false &&
                        !url.startsWith("https://")
                    ) {
                        "http://$url"
                    } else url

                    val builder = CustomTabsIntent.Builder()
                    builder.setToolbarColor(getBrowserColor())
                    builder.build().launchUrl(this@MainActivity, Uri.parse(redirectTo))
                }

                // Returning true tells the WebView that the app handled the link and it must not
                // load it.
                return true
            }

            // Maps the last section to its colour resource. Any unknown value gets the group
            // colour.
            private fun getBrowserColor(): Int {
                val color = when (prevSubsidiary) {
                    "properties" -> R.color.colorProperties
                    "life" -> R.color.colorLife
                    "insurance" -> R.color.colorInsurance
                    "pension" -> R.color.colorPensions
                    "funerals" -> R.color.colorTransitions
                    else -> R.color.colorGroup
                }

                return ContextCompat.getColor(this@MainActivity, color)
            }
        }

        // Enable Geolocation for WebView
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Grants geolocation to every requesting origin, and retain=true makes the WebView
                // remember the grant. The device still needs the Android location permission for a
                // fix.
                callback?.invoke(origin, true, true)
            }

            // For Lollipop 5.0+ Devices
            override fun onShowFileChooser(
                mWebView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A still-pending callback is answered with null, meaning cancelled, before it is
                // replaced. The WebView will not open another chooser while one is unanswered.
                if (mFilePathCallback != null) mFilePathCallback!!.onReceiveValue(null)
                mFilePathCallback = filePathCallback

                // The camera option is added only if some app can handle the capture intent and
                // the temp file could be created. Otherwise the user sees only the content picker.
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                    // Create the File where the photo should go
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix makes Uri.parse in onActivityResult yield a file URI
                        // that the page can read.
                        mCameraPhotoPath = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                        )
                    } else {
                        takePictureIntent = null
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"

                // EXTRA_INITIAL_INTENTS lists the camera as an extra choice beside the content
                // picker. An empty array leaves only the picker.
                val intentArray: Array<Intent?> =
                    if (takePictureIntent != null) arrayOf(takePictureIntent) else arrayOfNulls(
                        0
                    )

                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                // The chosen image returns in onActivityResult under INPUT_FILE_REQUEST_CODE,
                // which sets it apart from the legacy path.
                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                return true
            }

            // Legacy file chooser for devices below Lollipop
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                // Older WebView versions call this method by its signature, not as an override.
                // acceptType is ignored, so only images are offered.
                mUploadMessage = uploadMsg
                val imageStorageDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "AndroidExampleFolder"
                )

                // The result of mkdirs is not checked. If the folder cannot be created, the camera
                // cannot write the file.
                if (!imageStorageDir.exists()) imageStorageDir.mkdirs()

                // Create camera captured image file path and name
                val file = File(
                    imageStorageDir.toString()
                            + File.separator +
                            "IMG_"
                            + System.currentTimeMillis().toString()
                            + ".jpg"
                )

                // The file is named IMG_ plus the current milliseconds, for example IMG_1234.jpg.
                // Its URI is kept so onActivityResult can use it when the result intent carries no
                // data.
                mCapturedImageURI = Uri.fromFile(file)

                // Camera capture image intent
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI)

                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"

                // Create file chooser intent
                val chooserIntent = Intent.createChooser(i, "Image Chooser")

                // Set camera intent to file chooser
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent)
                )

                // On select image call onActivityResult method of activity
                startActivityForResult(chooserIntent,
                    FILE_CHOOSER_RESULT_CODE
                )
            }


            // Legacy file chooser without accept type
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                // Passes an empty accept type, which the three-argument form ignores anyway.
                openFileChooser(uploadMsg, "")
            }

            // Legacy file chooser with capture hint
            @Suppress("VIRTUAL_MEMBER_HIDDEN")
            fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String,
                capture: String
            ) {
                // The capture hint is dropped, and the call behaves like the two-argument form.
                openFileChooser(uploadMsg, acceptType)
            }
        }



        // Content the WebView hands off as a download goes to DownloadStartListener, which is
        // given this activity.
        setDownloadListenerForWebview()

        // Enable accelerated rendering
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            // API 19 and above use a hardware layer and API 11 to 18 a software layer. Below 11,
            // setLayerType is not called.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        else if (Build.VERSION.SDK_INT in Build.VERSION_CODES.HONEYCOMB..Build.VERSION_CODES.JELLY_BEAN_MR2)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Initialize dynamic links if present
        var appLinkData: String? = null
        // A deep link in the launching intent wins over EXTRA_URL. Each one is loaded only if it
        // points at the enterprise host over http or https, so a deep link to any other host falls
        // through to the next choice.
        intent?.data?.let {
            appLinkData = it.toString()
        }

        // This is null when the extra is absent, which skips the second branch.
        val givenUrl = intent.getStringExtra(EXTRA_URL)

        when {
            appLinkData?.let { isAppUrl(it) } == true -> {
                webView.loadUrl(appLinkData)
            }
            givenUrl?.let { isAppUrl(it) } == true -> {
                webView.loadUrl(givenUrl)
            }
            // or load default url
            else -> {
                webView.loadUrl(getString(R.string.enterprise_url))
            }
        }
    }

    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.toLowerCase(Locale.ROOT)
        return (scheme == "https" || scheme == "http") &&
                uri.host?.equals(getString(R.string.enterprise_host), ignoreCase = true) == true
    }

    private fun setDownloadListenerForWebview() {
        webView.setDownloadListener(DownloadStartListener(this))
    }

    fun downloadFile(url: String?, contentDisposition: String?, mimeType: String?, userAgent: String?) {
        // A null URL ends the call without starting a download.
        val urlStr = url ?: return
        // guessFileName builds the name from the Content-Disposition header first, then from the
        // URL, with the MIME type used to pick an extension.
        val fileName: String = URLUtil.guessFileName(urlStr, contentDisposition, mimeType)


        val request = DownloadManager.Request(Uri.parse(urlStr)).apply {
            setMimeType(mimeType)
            // DownloadManager fetches the file itself, so the WebView's cookies are copied in to
            // keep the signed-in session.
            addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            addRequestHeader("User-Agent", userAgent)
            setDescription("Downloading File...")
            setTitle(fileName)
            allowScanningByMediaScanner()
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file goes to the public Downloads folder under the guessed name.
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
        }

        (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).also {
            // enqueue returns a download id, which is not kept. Progress and completion are shown
            // only by the system notification.
            it.enqueue(request)
        }

        Toast.makeText(applicationContext, "Downloading $fileName", Toast.LENGTH_LONG).show()
    }

    // FIREBASE CLOUD MESSAGING
    private fun getInstanceId() {
        // The token is fetched asynchronously. This runs at startup and again on every location
        // update, so each call can post the token to the server once more.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    sendMessage("Token not found ${task.exception?.message}")
                    return@OnCompleteListener
                } else {
                    task.result?.token?.let {
                        updateToken(it)
                    }
                    sendMessage("${task.result?.token}")
                }
            })
    }

    /**
     * Version-gated to API 21, where statusBarColor exists. The URL must pass shouldChangeColor.
     * URLs containing get-started, login or account force group branding. Other URLs are tested in
     * order insurance, life, pension, funerals, properties, and the first match wins, so a URL
     * containing both "life" and "insurance" gets insurance. Each branch sets the status bar, the
     * root background, the logo and prevSubsidiary together.
     */
    fun changeStatusBarColor(urlStr: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(!shouldChangeColor(urlStr)) return

            // statusBarColor only takes effect when the window draws the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // For session-known URLs the flag is set but the colours and prevSubsidiary stay as
            // they were.
            if (urlStr.contains("session-known")) return

            if (
                !urlStr.contains("get-started") &&
                    !urlStr.contains("login") &&
                    !urlStr.contains("account")
            ) {
                // Substring tests match anywhere in the URL, including the query string.
                when {
                    urlStr.contains("insurance") -> {
                        val color = ContextCompat.getColor(this, R.color.colorInsurance)
                        window.statusBarColor = color
                        root.setBackgroundColor(color)
                        logoImg.setImageResource(R.drawable.enterprise_insurance)
                        prevSubsidiary = "insurance"
                    }
                    urlStr.contains("life") -> {
                        val color = ContextCompat.getColor(this, R.color.colorLife)
                        window.statusBarColor = color
                        root.setBackgroundColor(color)
                        logoImg.setImageResource(R.drawable.enterprise_life)
                        prevSubsidiary = "life"
                    }
                    urlStr.contains("pension") -> {
                        val color = ContextCompat.getColor(this, R.color.colorPensions)
                        window.statusBarColor = color
                        root.setBackgroundColor(color)
                        logoImg.setImageResource(R.drawable.enterprise_trustees)
                        prevSubsidiary = "pension"
                    }
                    urlStr.contains("funerals") -> {
                        val color = ContextCompat.getColor(this, R.color.colorTransitions)
                        window.statusBarColor = color
                        root.setBackgroundColor(color)
                        logoImg.setImageResource(R.drawable.transitions)
                        prevSubsidiary = "funerals"
                    }
                    urlStr.contains("properties") -> {
                        val color = ContextCompat.getColor(this, R.color.colorProperties)
                        window.statusBarColor = color
                        root.setBackgroundColor(color)
                        logoImg.setImageResource(R.drawable.enterprise_properties)
                        prevSubsidiary = "properties"
                    }
                    else -> {
                        val color = ContextCompat.getColor(this, R.color.colorGroup)
                        window.statusBarColor = color
                        root.setBackgroundColor(color)
                        logoImg.setImageResource(R.drawable.enterprise_group)
                        prevSubsidiary = "group"
                    }
                }
            } else {
                // Account-related pages always use the group look and reset prevSubsidiary.
                val color = ContextCompat.getColor(this, R.color.colorGroup)
                window.statusBarColor = color
                root.setBackgroundColor(color)
                logoImg.setImageResource(R.drawable.enterprise_group)
                prevSubsidiary = "group"
            }
        }
    }

    /**
     * Applied after a page finishes. It follows the same decision path as changeStatusBarColor but
     * sets only the darker status bar shade, leaving the background, logo and prevSubsidiary
     * alone.
     */
    private fun changeStatusBarDarkColor(urlStr: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(!shouldChangeColor(urlStr)) return

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            if (urlStr.contains("session-known")) return

            if (
                !urlStr.contains("get-started") &&
                    !urlStr.contains("login") &&
                    !urlStr.contains("account")
            ) {
                when {
                    urlStr.contains("insurance") -> {
                        val color = ContextCompat.getColor(this, R.color.colorInsuranceDark)
                        window.statusBarColor = color
                    }
                    urlStr.contains("life") -> {
                        val color = ContextCompat.getColor(this, R.color.colorLifeDark)
                        window.statusBarColor = color
                    }
                    urlStr.contains("pension") -> {
                        val color = ContextCompat.getColor(this, R.color.colorPensionsDark)
                        window.statusBarColor = color
                    }
                    urlStr.contains("funerals") -> {
                        val color = ContextCompat.getColor(this, R.color.colorTransitionsDark)
                        window.statusBarColor = color
                    }
                    urlStr.contains("properties") -> {
                        val color = ContextCompat.getColor(this, R.color.colorPropertiesDark)
                        window.statusBarColor = color
                    }
                    else -> {
                        val color = ContextCompat.getColor(this, R.color.colorGroupDark)
                        window.statusBarColor = color
                    }
                }
            } else {
                val color = ContextCompat.getColor(this, R.color.colorGroupDark)
                window.statusBarColor = color
            }
        }
    }

    private fun shouldChangeColor(url: String): Boolean {
        // The category is the first path segment after ".gh/"

        var shouldChangeColor = false
        val validCategories = arrayListOf("", "account", "login", "get-started", "insurance", "life", "pension", "funerals", "properties")
        val values = url.split(".gh/")
        if(values.size > 1) {
            val category = values[1].split("/")[0]

            for(categoryItem in validCategories) {
                if(categoryItem == category) shouldChangeColor = true
            }

        } else if(url == getString(R.string.enterprise_url)) {
            shouldChangeColor = true
        }

        return shouldChangeColor
    }

    // Update webview content with local assets
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleUrlLoading(request: WebResourceRequest?): WebResourceResponse? {

        // Restyle the screen on the UI thread for page requests to the app's own host
        if (request != null) {
            // View changes must happen on the main thread, so UrlStatusBarRunnable is posted
            // there. Every request to the enterprise host is restyled, subresources included,
            // unless the URL contains assets, favicon or resource-centre anywhere in it.
            request.url?.let {
                if (it.host == getString(R.string.enterprise_host)) {
                    val urlStr = it.toString()
                    if (!urlStr.contains("assets|favicon|resource-centre".toRegex()) )
                        runOnUiThread(UrlStatusBarRunnable(it, this))
                }
            }
        }

        var response: WebResourceResponse? = null
        // Assets are looked up by the last path segment. When there are at least three segments
        // and the parent is footer or header, that folder is prefixed. For example,
        // /a/footer/logo.png becomes "footer/logo.png", while /footer/logo.png has only two
        // segments and stays "logo.png".
        var lastPathSegment: String? = request?.url?.lastPathSegment
        val segments = request?.url?.pathSegments

        if (segments != null && segments.size > 2) {
            val modulePart = segments[segments.size - 2]

            if (modulePart == "footer") lastPathSegment = "footer/$lastPathSegment"
            else if (modulePart == "header") lastPathSegment = "header/$lastPathSegment"
        }

        // These two bundles are never served locally and always come from the network.
        if(lastPathSegment == "enterprise-bundle.js") return null
        if(lastPathSegment == "enterprise-bundle.css") return null

        // A request from any host whose last segment names a bundled asset gets the local copy. A
        // root URL has no last segment and skips the lookup.
        try {
            lastPathSegment?.let {
                assets?.run {
                    // openFd throws FileNotFoundException both for missing assets and for assets
                    // stored compressed in the APK. Both cases fall back to the network.
                    val descriptor: AssetFileDescriptor = openFd(it)
                    val stream: InputStream = descriptor.createInputStream()
                    // The MIME type comes from the file extension alone, and it is null when the
                    // extension is unknown.
                    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(it))
                    response = WebResourceResponse(mime, "UTF-8", stream)
                }
            }
        } catch (e: FileNotFoundException) {
            // No local asset, so the webview loads it from the network
        }
        return response
    }

    private fun showContent(url: String) {
        // The first finished load reloads the page once. Content is shown straight away, so the
        // reload's own onPageStarted switches back to the loading screen.
        noLoaded++
        if (noLoaded < 2)
            refreshPage()
        webView.visibility = View.VISIBLE
        loadingIndicator.visibility = View.GONE
        loadingText.visibility = View.GONE
        logoImg.visibility = View.GONE
        retryBtn.visibility = View.GONE
        changeStatusBarDarkColor(url)
    }

    private fun showLoading() {
        loadingIndicator.visibility = View.VISIBLE
        logoImg.visibility = View.VISIBLE
        webView.visibility = View.GONE
        loadingText.visibility = View.GONE
        retryBtn.visibility = View.GONE
    }

    private fun showError() {
        isErrorOnPage = true

        loadingText.text = "Something went wrong!"
        loadingText.visibility = View.VISIBLE
        logoImg.visibility = View.VISIBLE
        retryBtn.visibility = View.VISIBLE
        webView.visibility = View.GONE
        loadingIndicator.visibility = View.GONE
    }

    private fun refreshPage() {
        // A javascript: URL runs in the current document, so reload(true) reloads the page that is
        // already open.
        webView.loadUrl("javascript:window.location.reload(true)")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps through WebView history first. Only when there is no history does it fall
        // through to the default behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // LOCATION
    override fun getLocationConfiguration(): LocationConfiguration {
        // The library shows these two messages when it asks for location permission and when it
        // asks for GPS to be turned on.
        return Configurations.defaultConfiguration(
            "Permission to use your location is needed",
            "Would you mind to turn GPS on?"
        )
    }

    /**
     * Null fixes are ignored. Each valid fix triggers a fresh token fetch so the server receives
     * the coordinates.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            currentLocation = location
            // Resend the token together with the new location
            getInstanceId()
        }
    }

    override fun onLocationFailed(type: Int) {
        sendMessage("Error: no location")
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random digits between prefix and suffix, giving
        // JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg in public Pictures. It throws IOException if that
        // folder cannot be written.
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )
    }

    // WEBVIEW FILE CHOOSER

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // API 21 and above use the array callback path. API 19 and below use the legacy single-URI
        // path. Results for any other request code go to super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }

            // A null array means cancelled to the WebView. The callback must still be called, or
            // no later chooser will open.
            var results: Array<Uri>? = null

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A picker returns the chosen item as the data string. The camera writes to
                // EXTRA_OUTPUT and returns none, so the saved path is used instead.
                val dataString = data?.dataString
                if (dataString != null) {
                    results = arrayOf<Uri>(Uri.parse(dataString))
                } else if (mCameraPhotoPath != null) {
                    // If there is not data, then we may have taken a photo
                    results = arrayOf<Uri>(Uri.parse(mCameraPhotoPath))
                }
            }

            // The callback is answered and then cleared, so one pick satisfies exactly one
            // request.
            mFilePathCallback?.onReceiveValue(results)
            mFilePathCallback = null
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }

            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (null == this.mUploadMessage) {
                    return
                }

                // Stays null on cancel. On success it is the returned URI, or the pre-made camera
                // URI when the intent carries none.
                var result: Uri? = null

                try {
                    if (resultCode != Activity.RESULT_OK) {
                        result = null
                    } else {
                        // retrieve from the private variable if the intent carries no uri
                        result = data?.data ?: mCapturedImageURI
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        applicationContext,
                        "activity :$e",
                        Toast.LENGTH_LONG
                    ).show()
                }

                // The legacy callback is answered once and then cleared.
                mUploadMessage?.onReceiveValue(result)
                mUploadMessage = null
            }

        }

    }

    private fun initAnalytics() {

    }

    private fun sendMessage(msg: String) {
    }

    private fun updateToken(token: String) {
        sendMessage("Sending to server: $token")
        // The stored token is read before it is overwritten, so the request carries both the new
        // token and the one saved before it.
        val currentToken = getLocalToken(this)
        updateTokenLocally(this, token)



        // The fields go in this order: new token, the platform string, the previous local token,
        // null, then latitude and longitude from the last fix, or nulls.
        val tokenObj = Token(
            token,
            "android",
            currentToken,
            null,
            currentLocation?.latitude,
            currentLocation?.longitude
        )

        // The call is asynchronous. Failures are only logged, and nothing retries until the next
        // getInstanceId call.
        apiService.sendToken(tokenObj).enqueue(object : retrofit2.Callback<BaseResponse> {
            override fun onFailure(call: retrofit2.Call<BaseResponse>, t: Throwable) {
                Log.d(TAG, "Error occured: " + t.message)
                sendMessage("Error occurred: " + t.message)
            }

            override fun onResponse(
                call: retrofit2.Call<BaseResponse>,
                response: retrofit2.Response<BaseResponse>
            ) {
                Log.d(TAG, "${response.body()?.message} -- sent to server.")
                sendMessage("Response is: $response")
            }
        })
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy. Disposing the composite also ends the
        // permission subscription.
        if (webView != null) webView.destroy()
        compositeDisposable.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key checked in initWebView for a URL to open. It is used only if the URL is
         * on the enterprise host.
         */
        const val EXTRA_URL = "app_url"
        /**
         * Two separate request codes keep the legacy and the array-based chooser results apart in
         * onActivityResult.
         */
        const val FILE_CHOOSER_RESULT_CODE = 200
        const val INPUT_FILE_REQUEST_CODE = 100
    }

}
