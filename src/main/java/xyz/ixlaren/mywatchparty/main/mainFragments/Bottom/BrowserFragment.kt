/*
 * A browser screen that wraps a WebView with a search bar, navigation buttons and a pop-up list of
 * detected media. The WebView's client inspects each resource request: YouTube links get a fetched
 * title, other URLs whose extension maps to a supported MIME type are kept as-is, and new entries
 * go into the shared MainActivity.videos list. On the UI thread it then refreshes the counter
 * badge and, if the dialog has been opened, its adapter. The current URL is saved on pause and
 * reloaded from stored state whenever the view is created.
 */
package xyz.ixlaren.mywatchparty.main.mainFragments.Bottom

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.Utils
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.main.mainFragments.Top.ExoFragment
import xyz.ixlaren.mywatchparty.net.Packet
import xyz.ixlaren.mywatchparty.rcv_videos.Video
import xyz.ixlaren.mywatchparty.rcv_videos.VideosAdapter

/**
 * Holds the view references read by the nested client, which updates the search bar, counter and
 * adapter from request callbacks.
 */
class BrowserFragment : Fragment() {

    lateinit var mainActivity: MainActivity
    private lateinit var rootView: View
    var parentLayout: ConstraintLayout? = null
    private var searchbarLayout: ConstraintLayout? = null
    var searchbar: EditText? = null
    private var btnHome: ImageButton? = null
    private var btnYouTube: ImageButton? = null
    private var btnBack: ImageButton? = null
    private var btnForward: ImageButton? = null
    private var btnRefresh: ImageButton? = null
    private var btnVideos: ImageButton? = null
    private var myWebView: WebView? = null
    private var btnMore: ImageButton? = null
    private var moreMenu: ConstraintLayout? = null
    var videoCounter: TextView? = null
    private var srvVideos: RecyclerView? = null
    var adapter: VideosAdapter? = null
    /**
     * Set when the videos dialog opens and cleared by its dismiss listener, so repeated taps on
     * the videos button cannot stack dialogs.
     */
    private var dialogShown = false

    companion object {
        /**
         * Points at this fragment only between onResume and onPause; it is null while the fragment
         * is paused.
         */
        var INSTANCE: BrowserFragment? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_browser, container, false)
        mainActivity = requireActivity() as MainActivity

        //REFERENCES
        parentLayout = rootView.findViewById(R.id.parentLayout)
        searchbarLayout = rootView.findViewById(R.id.searchbarLayout)
        moreMenu = rootView.findViewById(R.id.moreMenu)

        searchbar = rootView.findViewById(R.id.searchbar)
        btnHome = rootView.findViewById(R.id.btnHome)
        btnYouTube = rootView.findViewById(R.id.btnYouTube)
        btnMore = rootView.findViewById(R.id.btnMore)
        btnBack = rootView.findViewById(R.id.btnBack)
        btnForward = rootView.findViewById(R.id.btnForward)
        btnRefresh = rootView.findViewById(R.id.btnRefresh)
        btnVideos = rootView.findViewById(R.id.btnVideos)
        videoCounter = rootView.findViewById(R.id.videoCounter)

        myWebView = rootView.findViewById(R.id.webview)
        // The client receives this fragment directly, so its callbacks reach the fragment's views
        // even while INSTANCE is null.
        myWebView?.webViewClient = BrowserFragment.MyWebViewClient(mainActivity, this@BrowserFragment)
        // Compatibility mode lets http media inside https pages load and be detected, while http
        // scripts and other active content stay blocked.
        myWebView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        myWebView?.settings?.javaScriptEnabled = true
        // Pages may not open new windows through script without a user gesture.
        myWebView?.settings?.javaScriptCanOpenWindowsAutomatically = false
        myWebView?.settings?.setSupportZoom(true)
        myWebView?.settings?.builtInZoomControls = true
        myWebView?.settings?.displayZoomControls = false
        // Restores the last stored URL, falling back to the Google home page when nothing was
        // stored.
        myWebView?.loadUrl(MainActivity.getState("curUrl", "https://google.com").toString())


        //REGISTER LISTENERS
        btnHome?.setOnClickListener {
            mainActivity.currentFocus?.clearFocus()
            myWebView?.loadUrl("https://google.com")
        }

        // The menu hides itself once it loses focus; btnMore requests focus for it so a tap
        // elsewhere closes it.
        moreMenu?.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                moreMenu?.isVisible = false
            }
        }

        btnMore?.setOnClickListener {
            // Toggles the menu: visible becomes hidden, and hidden or gone becomes visible.
            moreMenu?.isVisible = moreMenu!!.visibility != View.VISIBLE
            moreMenu?.requestFocus()
        }
        btnYouTube?.setOnClickListener {
            mainActivity.currentFocus?.clearFocus()
            myWebView?.loadUrl("https://m.youtube.com")
        }
        btnBack?.setOnClickListener {
            myWebView?.goBack()
            moreMenu?.isVisible = false
        }
        btnForward?.setOnClickListener {
            myWebView?.goForward()
            moreMenu?.isVisible = false
        }
        btnRefresh?.setOnClickListener {
            // Reloads by loading the WebView's current URL again.
            myWebView?.loadUrl(myWebView!!.url.toString())
            moreMenu?.isVisible = false
        }

        // Tints a button while pressed and fades it back on release. Returning false leaves the
        // event unconsumed, so the click listeners still fire.
        val onTouchListener =
            View.OnTouchListener { view, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        Utils.changeColorAnimation(
                            view, 200, ContextCompat.getColor(mainActivity, R.color.secondary)
                        )
                    }

                    MotionEvent.ACTION_UP -> {
                        Utils.changeColorAnimation(
                            view, 200, ContextCompat.getColor(mainActivity, R.color.invisible)
                        )
                    }
                }
                return@OnTouchListener false
            }
        btnVideos?.setOnTouchListener(onTouchListener)
        btnHome?.setOnTouchListener(onTouchListener)
        btnMore?.setOnTouchListener(onTouchListener)
        btnYouTube?.setOnTouchListener(onTouchListener)
        btnRefresh?.setOnTouchListener(onTouchListener)
        btnForward?.setOnTouchListener(onTouchListener)
        btnBack?.setOnTouchListener(onTouchListener)


        searchbar?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // When the text changes while the bar is not focused, for example when a page starts
            // loading, the caret moves to index 0 so the start of a long URL stays in view.
            override fun afterTextChanged(p0: Editable?) {
                if (mainActivity.currentFocus != searchbar) {
                    searchbar?.setSelection(0)
                }
            }
        })
        // Gaining focus hides the bottom navigation. Losing focus puts the current page URL back,
        // dropping any unsubmitted text, then hides the keyboard, shows the navigation and hands
        // focus to the WebView.
        searchbar?.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                mainActivity.navView?.isVisible = false
            } else {
                searchbar?.setText(if (myWebView?.url != null) myWebView?.url.toString() else "")

                (mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    searchbar?.windowToken, 0
                )

                mainActivity.navView?.isVisible = true
                myWebView?.requestFocus()
            }
        }
        // The IME search action and the hardware Enter key below both route to searchAddress;
        // returning true consumes the event.
        searchbar?.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchAddress(textView.text.toString())
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        searchbar?.setOnKeyListener { view, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                searchAddress(searchbar?.text.toString())
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        btnVideos?.setOnClickListener {
            if (!dialogShown) {
                showDialogVideos()
            }
        }

        // Makes sure the bottom navigation is visible whenever this view is created.
        if (mainActivity.navView?.visibility == View.GONE) {
            mainActivity.navView?.visibility = View.VISIBLE
        }

        myWebView?.loadUrl(MainActivity.getState("curUrl", "https://google.com").toString())
        // The badge shows how many videos are in the shared list and stays hidden while the list
        // is empty.
        videoCounter?.text = MainActivity.videos.size.toString()
        videoCounter?.isVisible = MainActivity.videos.size > 0
        return rootView
    }

    private fun searchAddress(address: String = "") {
        if (address.startsWith("http://") || address.startsWith("https://")) {
            myWebView?.loadUrl(address)
        } else if (address.contains(".com") || address.contains(".net") || address.contains(".org") || address.contains(
                ".gov"
            ) || address.contains(".bg")
        ) {
            myWebView?.loadUrl("https://$address")
        } else {
            myWebView?.loadUrl("https://www.google.com/search?q=${Uri.encode(address)}")
        }
        // Clearing focus fires the focus listener, which hides the keyboard and restores the
        // navigation bar.
        searchbar?.clearFocus()
    }

    override fun onPause() {
        super.onPause()
        INSTANCE = null
        // Saves the current URL so the next onCreateView can reload it.
        MainActivity.storeState("curUrl", myWebView?.url.toString())
    }

    override fun onResume() {
        super.onResume()
        INSTANCE = this
    }

    /**
     * Builds the adapter over the shared videos list, so the client's notifyDataSetChanged calls
     * refresh this open dialog.
     */
    private fun showDialogVideos() {
        dialogShown = true
        val dialog = Dialog(mainActivity)
        dialog.setCancelable(true)
        val view = mainActivity.layoutInflater.inflate(R.layout.custom_dialog_videos, null)
        dialog.setContentView(view)

        srvVideos = view.findViewById(R.id.rvVideos)
        adapter = VideosAdapter(mainActivity, MainActivity.videos)
        srvVideos?.adapter = adapter
        srvVideos?.layoutManager = LinearLayoutManager(mainActivity)
        if (MainActivity.videos.size > 0)
            // Scrolls to the last entry, which is the most recently detected video.
            srvVideos?.scrollToPosition(MainActivity.videos.size - 1)

        //REGISTER LISTENERS
        val btnClose = view.findViewById<ImageButton>(R.id.btnClose)
        btnClose!!.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setOnDismissListener {
            dialogShown = false
        }
        dialog.show()
        // The width is set after show() so the dialog spans the full screen width while its height
        // wraps the list.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Registers the dialog in the activity's dialogs list.
        mainActivity.dialogs.add(dialog)
    }

    /**
     * This fragment is the one passed in at construction, not the companion's INSTANCE, so it is
     * set even while the fragment is paused.
     */
    class MyWebViewClient(val mainActivity: MainActivity, var fragment: BrowserFragment) :
        WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Shows the loading URL in the bar; afterTextChanged then moves the caret to the start
            // if the bar is not focused.
            fragment.searchbar?.setText(url)
        }

        /**
         * WebView calls this off the UI thread, so every view or list update below is posted with
         * runOnUiThread. It always returns the default response, so detection only observes
         * requests and never changes what loads.
         */
        override fun shouldInterceptRequest(
            view: WebView?, request: WebResourceRequest
        ): WebResourceResponse? {

            val requestUrl = request.url.toString()

            //IF YOUTUBE
            Packet.PlayerUrl.validateYouTubeUrl(requestUrl) { yturl ->
                if (yturl != null) {
                    mainActivity.runOnUiThread {
                        fragment.searchbar?.setText(requestUrl)
                        // The title arrives in a second callback, which posts back to the UI
                        // thread before touching the list.
                        Packet.PlayerUrl.getVideoTitle(yturl) { title ->
                            mainActivity.runOnUiThread {
                                val video = Video(
                                    Packet.PlayerUrl(Packet.PlayerUrlType.YouTube, yturl), title
                                )
                                // Entries are de-duplicated by URL, so repeated requests for the
                                // same video add it only once.
                                if (MainActivity.videos.none { it.url == video.url }) {
                                    MainActivity.videos.add(video)
                                    fragment.adapter?.notifyDataSetChanged()
                                    fragment.videoCounter?.text = MainActivity.videos.size.toString()
                                    fragment.videoCounter?.isVisible = true
                                    Utils.growShrinkAnimation(fragment.videoCounter!!, 200, 2f, 1)
                                }
                            }
                        }
                    }
                } else { //NOT YOUTUBE

                    var isFound = false
                    // For example, ".../clip.mp4?x=1" gives the extension "mp4" and the MIME type
                    // "video/mp4". An unknown extension gives a null type, which matches nothing
                    // below.
                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(requestUrl)

                    //CHECK FROM MIME TYPE
                    val mimeType =
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)

                    //CHECK IF SUPPORTED
                    for (fmt in ExoFragment.SUPPORTED_FORMATS) {
                        // A format matches under the video/, audio/ or application/ prefix,
                        // ignoring case; "mp4" in SUPPORTED_FORMATS would match "video/mp4".
                        if (mimeType.equals("video/$fmt", ignoreCase = true) || mimeType.equals(
                                "audio/$fmt", ignoreCase = true
                            ) || mimeType.equals("application/$fmt", ignoreCase = true)
                        ) {
                            isFound = true
                            break
                        }
                    }

                    // This returns only from the callback lambda; shouldInterceptRequest still
                    // reaches its own return statement.
                    if (!isFound) return@validateYouTubeUrl

                    mainActivity.runOnUiThread {
                        // Direct media has no fetched title, so the request URL doubles as the
                        // display title.
                        val video = Video(
                            Packet.PlayerUrl(Packet.PlayerUrlType.Exo, requestUrl), requestUrl
                        )
                        if (MainActivity.videos.none { it.url == video.url }) {
                            MainActivity.videos.add(video)
                            fragment.adapter?.notifyDataSetChanged()
                            fragment.videoCounter?.text = MainActivity.videos.size.toString()
                            fragment.videoCounter?.isVisible = true
                            Utils.growShrinkAnimation(fragment.videoCounter!!, 200, 2f, 1)
                        }
                    }
                }
            }
            return super.shouldInterceptRequest(view, request)
        }
    }
}
