/*
 * Tests MainActivity, a WebView portal screen, by calling its WebViewClient and WebChromeClient
 * hooks directly and reading the results through Robolectric shadows. The activity picks its first
 * URL from the launch intent, keeps portal-host links in the WebView and sends others to a dialer,
 * a mail chooser or a Custom Tab, and recolours itself by the portal section in the URL. It also
 * serves asset paths from the app, relays file picks, downloads and geolocation, and posts the
 * push token with the device location. Permission prompts are answered by feeding results back
 * through the activity's own result dispatch.
 */
package net.zenrinex.enterpriseapp.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import net.zenrinex.enterpriseapp.R
import net.zenrinex.enterpriseapp.data.model.Token
import net.zenrinex.enterpriseapp.idleUntil
import net.zenrinex.enterpriseapp.utils.getLocalToken
import net.zenrinex.enterpriseapp.utils.updateTokenLocally
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The portal root, loaded whenever the intent brings no portal link.
     */
    private val portal = "https://app.portal.example.gh/"

    /**
     * setup runs create, start and resume, and each call builds a new activity.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * These read the WebView and the clients the activity installed on it, so tests can call the
     * hooks as the WebView would.
     */
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)
    private val MainActivity.client get() = shadowOf(webView).webViewClient
    private val MainActivity.chrome get() = shadowOf(webView).webChromeClient

    /**
     * A minimal request; mainFrame lets a test tell a page load from a subresource such as an
     * image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "image/avif,image/webp,*/*")
    }

    /**
     * Resolves a colour resource to the ARGB int that the window and views report.
     */
    private fun color(id: Int) = ContextCompat.getColor(app, id)

    /** The user answers the activity's last permission prompt, as the system hands the answer back. */
    private fun answer(activity: Activity, granted: Boolean) {
        // The last prompt's permissions get one result each, all granted or all denied.
        val asked = shadowOf(activity).lastRequestedPermission
        val results = IntArray(asked.requestedPermissions.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED }
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // The @android:requestPermissions: prefix makes the activity route this result to
        // onRequestPermissionsResult, as a real prompt would.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun loadsThePortalOrALinkToIt() {
        val plain = launch()
        assertEquals(portal, shadowOf(plain.webView).lastLoadedUrl)
        // Cache is cleared only after a refresh message, so a plain start leaves it alone.
        assertFalse(shadowOf(plain.webView).wasClearCacheCalled())

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.portal.example.gh/life/plans")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest must route a browsable portal link to MainActivity, which then loads that
        // exact link.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertEquals(link.dataString, shadowOf(launch(link).webView).lastLoadedUrl)
        val pushed = "https://app.portal.example.gh/insurance/claims"
        // A URL from a push notification arrives as EXTRA_URL and is loaded as given.
        assertEquals(pushed, shadowOf(launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, pushed)).webView).lastLoadedUrl)
        // another host is not opened in the portal
        assertEquals(portal, shadowOf(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example.gh/life"))).webView).lastLoadedUrl)
    }

    @Test
    fun showsLoadingContentAndErrorRetriesAndGoesBack() {
        // Walks one page through loading, a failed load, a retry and a clean load, then checks the
        // back key and the geolocation prompt.
        val activity = launch()
        val web = activity.webView
        val retry = activity.findViewById<View>(R.id.retryBtn)

        activity.client.onPageStarted(web, portal, null)
        // A started page shows the loading indicator and hides the WebView until it finishes.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingIndicator).visibility)
        assertEquals(View.GONE, web.visibility)

        // a failed image leaves the page alone; a failed page shows the error
        activity.client.onReceivedError(web, request(portal + "favicon.ico", mainFrame = false), null)
        assertEquals(View.GONE, retry.visibility)
        // The main-frame error comes before onPageFinished, and the finish must not reveal the
        // failed page: the retry button and error text show and the WebView stays hidden.
        activity.client.onReceivedError(web, request(portal), null)
        activity.client.onPageFinished(web, portal)
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals("Something went wrong!", activity.findViewById<TextView>(R.id.loadingText).text.toString())
        assertEquals(View.GONE, web.visibility)

        retry.performClick()
        // Retry reloads the current page through a JavaScript URL rather than loading a new
        // address.
        assertEquals("javascript:window.location.reload(true)", shadowOf(web).lastLoadedUrl)

        activity.client.onPageStarted(web, portal, null)
        activity.client.onPageFinished(web, portal)
        // A start and finish with no error in between put the WebView back and hide the retry
        // button and indicator.
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, retry.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingIndicator).visibility)

        shadowOf(web).setCanGoBack(true)
        // With history to go back to, the back key goes back in the WebView once and is reported
        // as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)

        var granted: List<Any?>? = null
        activity.chrome.onGeolocationPermissionsShowPrompt(portal, GeolocationPermissions.Callback { origin, allow, retain ->
            granted = listOf(origin, allow, retain)
        })
        // Geolocation is granted to the asking origin, and retain is true so the WebView keeps the
        // grant.
        assertEquals(listOf(portal, true, true), granted)
    }

    @Test
    fun routesLinksByKind() {
        val activity = launch()
        val web = activity.webView
        val started = shadowOf(activity)
        // Drops whatever setup started, so the next started activity comes from the links below.
        started.clearNextStartedActivities()

        // Returning false keeps a link in the WebView: the portal host and one other named host
        // stay, with no activity started.
        assertFalse(activity.client.shouldOverrideUrlLoading(web, request("https://app.portal.example.gh/insurance/claims")))
        assertFalse(activity.client.shouldOverrideUrlLoading(web, request("https://prod.theteller.net/pay")))
        assertNull(started.nextStartedActivity)

        // A tel link opens the dialer with the same number rather than calling straight away.
        assertTrue(activity.client.shouldOverrideUrlLoading(web, request("tel:0302123456")))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:0302123456", it.dataString)
        }

        // A mailto link opens a chooser around a SENDTO intent that carries the address in
        // EXTRA_EMAIL.
        assertTrue(activity.client.shouldOverrideUrlLoading(web, request("mailto:help@portal.example")))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            val email = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SENDTO, email.action)
            assertEquals("mailto:help@portal.example", email.dataString)
            assertArrayEquals(arrayOf("help@portal.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        }

        // other links open in a Custom Tab coloured for the section shown (insurance, from above)
        assertTrue(activity.client.shouldOverrideUrlLoading(web, request("https://news.example/story")))
        started.nextStartedActivity.let {
            assertEquals("https://news.example/story", it.dataString)
            assertEquals(color(R.color.colorInsurance), it.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        }
        assertTrue(activity.client.shouldOverrideUrlLoading(web, request("www.news.example/story")))
        assertEquals("http://www.news.example/story", started.nextStartedActivity.dataString)
        // the portal's name elsewhere in a foreign link does not keep it in the app
        assertTrue(activity.client.shouldOverrideUrlLoading(web, request("https://news.example/?from=app.portal.example.gh")))
        assertEquals("https://news.example/?from=app.portal.example.gh", started.nextStartedActivity.dataString)
    }

    @Test
    fun coloursFollowTheSection() {
        // For each section path, a portal link sets the status bar and root background to the
        // section's colour and swaps the logo, and onPageFinished then moves the status bar to the
        // darker shade.
        val activity = launch()
        val web = activity.webView
        val root = activity.findViewById<View>(R.id.root)
        val logo = activity.findViewById<ImageView>(R.id.logoImg)
        val sections = listOf(
            Triple("insurance/motor", R.color.colorInsurance to R.color.colorInsuranceDark, R.drawable.enterprise_insurance),
            Triple("life", R.color.colorLife to R.color.colorLifeDark, R.drawable.enterprise_life),
            Triple("pension/plans", R.color.colorPensions to R.color.colorPensionsDark, R.drawable.enterprise_trustees),
            Triple("funerals", R.color.colorTransitions to R.color.colorTransitionsDark, R.drawable.transitions),
            Triple("properties", R.color.colorProperties to R.color.colorPropertiesDark, R.drawable.enterprise_properties),
            Triple("login", R.color.colorGroup to R.color.colorGroupDark, R.drawable.enterprise_group),
            Triple("", R.color.colorGroup to R.color.colorGroupDark, R.drawable.enterprise_group)
        )
        for ((section, colors, drawable) in sections) {
            val url = portal + section
            activity.client.shouldOverrideUrlLoading(web, request(url))
            // The URL is the assert message, so a failure names the section that broke.
            assertEquals(url, color(colors.first), activity.window.statusBarColor)
            assertEquals(url, color(colors.first), (root.background as ColorDrawable).color)
            assertEquals(url, drawable, shadowOf(logo.drawable).createdFromResId)
            activity.client.onPageFinished(web, url)
            assertEquals(url, color(colors.second), activity.window.statusBarColor)
        }

        // a page request to the portal recolours too, from the WebView's own thread
        activity.client.shouldInterceptRequest(web, request(portal + "life/"))
        // After the request the status bar shows the plain life colour, not the dark one.
        assertEquals(color(R.color.colorLife), activity.window.statusBarColor)

        // sections outside the list leave the colours alone
        activity.client.shouldOverrideUrlLoading(web, request(portal + "blog/insurance"))
        activity.client.onPageFinished(web, portal + "blog/insurance")
        // The status bar keeps the plain life colour, so a page outside the sections is not
        // darkened on finish either.
        assertEquals(color(R.color.colorLife), activity.window.statusBarColor)
    }

    @Test
    fun answersPageRequestsFromBundledAssets() {
        // Paths under assets/ can be answered from the app's own assets instead of the network.
        val activity = launch()
        val web = activity.webView

        // assets/header/logo.svg is served from the asset header/logo.svg, with the MIME type
        // image/svg+xml and the same bytes.
        val logo = activity.client.shouldInterceptRequest(web, request(portal + "assets/header/logo.svg"))!!
        assertEquals("image/svg+xml", logo.mimeType)
        assertEquals(app.assets.open("header/logo.svg").readBytes().toList(), logo.data.readBytes().toList())

        // Null lets the WebView fetch from the network, as it must for the script bundle and for a
        // file missing from the assets.
        assertNull(activity.client.shouldInterceptRequest(web, request(portal + "assets/enterprise-bundle.js")))
        assertNull(activity.client.shouldInterceptRequest(web, request(portal + "assets/missing.png")))
    }

    @Test
    fun uploadsThePickedImage() {
        val activity = launch()
        // Each delivery is recorded as a list, or as null when the callback gets null.
        val received = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it?.toList()) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }

        // a picked image
        assertTrue(activity.chrome.onShowFileChooser(activity.webView, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a GET_CONTENT intent limited to images.
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/images/7")))
        // The picked URI from the result's data reaches the callback as a one-element array.
        assertEquals(listOf(Uri.parse("content://media/images/7")), received.last())

        // cancelled
        activity.chrome.onShowFileChooser(activity.webView, callback, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Cancelling still answers the callback, once and with null.
        assertEquals(2, received.size)
        assertNull(received.last())
    }

    @Test
    fun downloadsAfterPermissionAndConfirmation() {
        val activity = launch()
        // Refusing the location prompt first means the next prompt seen is the one for storage.
        answer(activity, false) // the location prompt at start
        val url = "https://app.portal.example.gh/files/statement.pdf"
        CookieManager.getInstance().setCookie(url, "session=abc")
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        fun download() = shadowOf(activity.webView).downloadListener
            .onDownloadStart(url, "enterpriseapp-android-v1", "attachment; filename=statement.pdf", "application/pdf", 10)

        download()
        assertNull(ShadowToast.getLatestToast()) // the cookies are not shown
        // A download first asks for write and read access to external storage.
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answer(activity, true)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The file name shown comes from the content disposition, statement.pdf.
        assertEquals("Do you want to save statement.pdf", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming queues one DownloadManager request, after the looper runs the posted work.
        assertEquals(1, downloads.requestCount)
        val headers = shadowOf(downloads.getRequest(0)).requestHeaders.associate { it.first to it.second }
        // The request carries the CookieManager's cookie for the URL and the user agent from the
        // listener call.
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("enterpriseapp-android-v1", headers["User-Agent"])
        assertEquals("Downloading statement.pdf", ShadowToast.getTextOfLatestToast())

        // Cancel starts nothing
        download()
        // Permission is asked again on each download, and granting shows the confirmation once
        // more.
        answer(activity, true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancel leaves the request count at one.
        assertEquals(1, downloads.requestCount)

        // a denied permission asks nothing more
        val last = ShadowDialog.getLatestDialog()
        download()
        answer(activity, false)
        // After a denial the latest dialog is still the earlier one, so no confirmation opens.
        assertSame(last, ShadowDialog.getLatestDialog())
    }

    @Test
    fun postsTheTokenOnStartAndAgainWithANewLocation(): Unit = PortalServer().use { server ->
        updateTokenLocally(app, "old-token")
        // Granted in advance, the location permissions let the activity ask for updates without a
        // prompt.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        launch()
        // Posting is asynchronous, so the looper runs until exactly one registration has arrived.
        idleUntil { server.registrations.size == 1 }
        // Read after launch, so the assert uses whatever token the activity stored.
        val token = getLocalToken(app)
        // The first post sends the stored token as the old one and no coordinates.
        assertEquals(Token(token, "android", "old-token", null, null, null), server.registrations[0])

        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.6037; longitude = -0.187 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idleUntil { server.registrations.size >= 2 }
        // A location fix triggers a second post, now with the current token in both places and the
        // fix's latitude and longitude.
        assertEquals(Token(token, "android", token, null, 5.6037, -0.187), server.registrations.last())
    }

    @Test
    fun asksForLocationAndLocatesOnlyOnceGranted() {
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

        val denied = launch()
        // Launch asks for fine and coarse location together.
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(denied).lastRequestedPermission.requestedPermissions)
        answer(denied, false)
        // A denial registers no location listener.
        assertTrue(locations.locationUpdateListeners.isEmpty())

        val granted = launch()
        answer(granted, true)
        // A grant registers location listeners with the LocationManager.
        assertTrue(locations.locationUpdateListeners.isNotEmpty())

        // no provider enabled: the failure is reported and nothing is asked of the LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) locations.setProviderEnabled(provider, false)
        val before = locations.locationUpdateListeners.size
        // With GPS and network disabled, a new granted launch adds no listener.
        answer(launch(), true)
        assertEquals(before, locations.locationUpdateListeners.size)
    }
}
