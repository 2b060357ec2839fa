/*
 * Runs the chat panel: a list of messages, a text box with a send button, and a header that
 * collapses or expands the panel. In portrait, collapsing stretches the header with a layout
 * transition. In landscape, the activity's guideline v_gl moves instead: 0.7 shows the panel and
 * 1.0 pushes it off screen. mainActivity.isChatHidden is the shared state; each of the eight
 * show/hide methods sets it, and view creation, configuration changes and header clicks read it. A
 * network listener is added in onResume and removed in onPause, and while registered it refreshes
 * the list on the UI thread after each chat sync.
 */
package xyz.ixlaren.mywatchparty.main.mainFragments.Bottom

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.Utils
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetCallback
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet
import xyz.ixlaren.mywatchparty.rcv_msgs.MsgsAdapter

class ChatFragment : Fragment() {

    /**
     * Rebuilt in each onCreateView over the shared msgs list, so it always shows the companion
     * list rather than a copy held by this fragment.
     */
    var adapter : MsgsAdapter? = null
    var srvChat : RecyclerView? = null
    /**
     * Set in onCreate by casting the host activity, so hosting this fragment in any other activity
     * throws a ClassCastException there.
     */
    lateinit var mainActivity : MainActivity
    /**
     * A new callback is created in every onResume and the current one is removed in onPause, so at
     * most one from this fragment is registered at a time.
     */
    private var netCallback: NetCallback? = null
    private var rootView : View? = null
    lateinit var parentLayout: ConstraintLayout
    lateinit var typeMsgBox  : EditText
    private lateinit var btnSend : ImageButton
    private lateinit var chatHeader : ConstraintLayout
    private lateinit var chatHeaderTitle : TextView
    private lateinit var chatHeaderIcon : ImageButton
    lateinit var typeMsgBoxnbtnSend : ConstraintLayout
    lateinit var v_gl_chat : Guideline

    /**
     * Main-looper handler used to run the delayed steps that finish the show/hide animations.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    companion object{
        // Set while the fragment is resumed, cleared in onPause
        @SuppressLint("StaticFieldLeak")
        var INSTANCE : ChatFragment? = null
        // Lives in the companion object, so messages outlive the fragment and its views; nothing
        // in this class adds to it, it only reads its size and notifies the adapter.
        var msgs = ArrayList<Packet.ChatMessage>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = requireActivity() as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false)

        parentLayout = rootView!!.findViewById(R.id.parentLayout)
        typeMsgBox = rootView!!.findViewById(R.id.typeMsgBox)
        btnSend = rootView!!.findViewById(R.id.btnSend)
        chatHeader = rootView!!.findViewById(R.id.chatHeader)
        chatHeaderTitle = rootView!!.findViewById(R.id.chatHeaderTitle)
        chatHeaderIcon = rootView!!.findViewById(R.id.chatHeaderIcon)
        typeMsgBoxnbtnSend = rootView!!.findViewById(R.id.typeMsgBoxnbtnSend)
        v_gl_chat = rootView!!.findViewById(R.id.v_gl_chat)

        adapter = MsgsAdapter(mainActivity, msgs)

        srvChat = rootView!!.findViewById(R.id.rvChat)
        srvChat!!.adapter = adapter
        srvChat!!.layoutManager = LinearLayoutManager(mainActivity)
        srvChat!!.scrollToPosition(msgs.size-1)

        // The title and icon forward their clicks to the header, whose own listener is attached in
        // onResume, so the whole header acts as one toggle.
        chatHeaderTitle.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                chatHeader.performClick()
            }
        })

        chatHeaderIcon.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                chatHeader.performClick()
            }
        })

        // Gaining focus hides the bottom navigation; in landscape it also widens the panel to half
        // the screen (guideline 0.5) and hides the status bar. Losing focus hides the keyboard,
        // then in landscape puts the guideline back at 0.7 with navigation still gone, or in
        // portrait shows navigation again.
        typeMsgBox.onFocusChangeListener = object:View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus : Boolean) {
                if(hasFocus){
                    mainActivity.navView?.visibility = View.GONE
                    if(this@ChatFragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mainActivity.v_gl?.setGuidelinePercent(0.5f)
                        mainActivity.hideStatusBar()
                    }
                }else{
                    val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(typeMsgBox.windowToken, 0)
                    if(this@ChatFragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mainActivity.navView?.visibility = View.GONE
                        mainActivity.v_gl?.setGuidelinePercent(0.7f)
                        mainActivity.hideSystemUI()
                    }else{
                        mainActivity.navView?.visibility = View.VISIBLE
                    }
                }
            }

        }

        btnSend.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // The empty check uses the untrimmed text, while the text that is sent is trimmed;
                // the box is cleared after sending.
                if(typeMsgBox.text.toString()!="") {
                    NetworkClient.INSTANCE.send_message(typeMsgBox.text.toString().trim())
                    typeMsgBox.setText("")
                }
            }

        })

        // Shows or hides the send area by moving v_gl_chat. Typing "h" into an empty box finds the
        // guideline at 1.0 and animates it toward 0.87; typing "i" next finds it no longer at 1.0,
        // so the animation is not restarted on every key. Clearing the box to blank text snaps it
        // straight back to 1.0.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (typeMsgBox.text.toString().trim().isNotEmpty()) {
                    if ((v_gl_chat.layoutParams as ConstraintLayout.LayoutParams).guidePercent == 1.0F)
                        Utils.animValueChange(v_gl_chat, 1.0F, 0.87F, 500L)
                } else if (typeMsgBox.text.toString().trim().isEmpty()) {
                    v_gl_chat.setGuidelinePercent(1.0f)
                }
            }

            // Keeps the newest message in view while the user types, guarded so an empty list is
            // never scrolled to position -1.
            override fun afterTextChanged(s: Editable?) {
                if (msgs.size > 0)
                    srvChat?.scrollToPosition(msgs.size - 1)
            }
        }
        typeMsgBox.addTextChangedListener(textWatcher)

        // Rebuilds the saved collapsed or expanded state for the current orientation without
        // animation, since the view is new.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(mainActivity.isChatHidden)
                hideChatLandscapeImmediate()
            else
                showChatLandscapeImmediate()
        } else {
            if(mainActivity.isChatHidden)
                hideChatPortraitImmediate()
            else
                showChatPortraitImmediate()
        }

        // Opening the chat resets and hides the unread badge on the chat navigation item.
        val badge = mainActivity.navView?.getOrCreateBadge(R.id.navigation_chat)
        badge?.number = 0
        badge?.isVisible = false
        return rootView
    }

    /**
     * Clearing INSTANCE and removing the listener stops sync callbacks from touching this fragment
     * while it is not resumed.
     */
    override fun onPause() {
        super.onPause()
        INSTANCE = null
        if(netCallback!=null)
            NetworkClient.INSTANCE.removeListener(netCallback!!)
    }

    override fun onResume() {
        super.onResume()
        INSTANCE = this
        netCallback = object : NetCallback() {
            // The super call runs first, then the list refreshes on the UI thread; it only scrolls
            // smoothly when newCount is above zero, so a sync with no new messages leaves the
            // user's scroll position alone.
            override fun onChatSync(list: HashMap<Long, Packet.ChatMessage>?, newCount : Int) {
                super.onChatSync(list, newCount)
                mainActivity.runOnUiThread {
                    adapter?.notifyDataSetChanged()
                    if (msgs.size > 0 && newCount > 0)
                        srvChat?.smoothScrollToPosition(msgs.size - 1)
                }
            }
        }
        NetworkClient.INSTANCE.addListener(netCallback!!)

        // Picks up messages that arrived while paused; the 100 ms delay lets the list lay out the
        // new items before jumping to the last one.
        adapter?.notifyDataSetChanged()
        if (msgs.size > 0)
            srvChat?.postDelayed({srvChat?.scrollToPosition(msgs.size - 1)},100L)


        // Toggles by orientation and isChatHidden; any orientation other than portrait or
        // landscape matches no branch and the click does nothing.
        chatHeader.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when (resources.configuration.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        if (mainActivity.isChatHidden)
                            showChatPortrait()
                        else
                            hideChatPortrait()
                    }
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        if(mainActivity.isChatHidden)
                            showChatLandscape()
                        else
                            hideChatLandscape()
                    }
                }
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape hiding only moves the guideline and leaves the header and list alone, so a
        // panel collapsed in portrait is first expanded portrait-style (header back to wrap
        // content, list and input visible) and then hidden by guideline.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(mainActivity.isChatHidden) {
                showChatPortraitImmediate()
                hideChatLandscapeImmediate()
            }else{
                showChatLandscapeImmediate()
            }
        } else {
            if(mainActivity.isChatHidden)
                hideChatPortraitImmediate()
            else
                showChatPortraitImmediate()
        }
    }

    /**
     * Clicks are off until the 700 ms runnable turns them back on with the title and icon, so a
     * second tap cannot start another toggle mid-transition. Clearing focus fires the text box
     * focus listener, which hides the keyboard. isChatHidden changes at once, not when the
     * animation ends.
     */
    fun hideChatPortrait(){
        chatHeader.isClickable = false
        mainActivity.currentFocus?.clearFocus()
        typeMsgBoxnbtnSend.visibility = View.INVISIBLE
        srvChat?.visibility = View.INVISIBLE
        chatHeaderTitle.visibility = View.INVISIBLE
        chatHeaderIcon.visibility = View.INVISIBLE
        chatHeaderIcon.setImageResource(R.drawable.ic_visibility_off)
        // The transition must start before the height change so that change animates; the header
        // growing to match parent fills the space the hidden list leaves.
        TransitionManager.beginDelayedTransition(parentLayout)
        chatHeader.layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        chatHeader.requestLayout()
        mHandler.postDelayed(object:Runnable{
            override fun run() {
                chatHeaderTitle.visibility = View.VISIBLE
                chatHeader.isClickable = true
                chatHeaderIcon.visibility = View.VISIBLE
            }
        },700L)
        mainActivity.isChatHidden = true
    }

    /**
     * Same end state as hideChatPortrait but with no transition and no click lock, used when
     * building or rebuilding the view.
     */
    private fun hideChatPortraitImmediate(){
        mainActivity.currentFocus?.clearFocus()
        typeMsgBoxnbtnSend.visibility = View.INVISIBLE
        srvChat?.visibility = View.INVISIBLE
        chatHeader.layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        chatHeader.requestLayout()
        chatHeaderTitle.visibility = View.VISIBLE
        chatHeaderIcon.visibility = View.INVISIBLE
        chatHeaderIcon.setImageResource(R.drawable.ic_visibility_off)
        chatHeaderIcon.visibility = View.VISIBLE
        mainActivity.isChatHidden = true
    }

    /**
     * Reverses hideChatPortrait: the header shrinks back to wrap content under a transition, the
     * list and input show right away, and clicks come back after 550 ms.
     */
    fun showChatPortrait(){
        chatHeader.isClickable = false
        chatHeaderTitle.visibility = View.INVISIBLE
        chatHeaderTitle.text = "CHAT"
        chatHeaderIcon.visibility = View.INVISIBLE
        chatHeaderIcon.setImageResource(R.drawable.ic_visibility_on)
        TransitionManager.beginDelayedTransition(parentLayout)
        chatHeader.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        chatHeader.requestLayout()
        typeMsgBoxnbtnSend.visibility = View.VISIBLE
        srvChat?.isVisible = true
        // Clearing focus here avoids the box taking focus as it becomes visible, which would hide
        // navigation through the focus listener.
        typeMsgBox.clearFocus()
        mHandler.postDelayed(object:Runnable{
            override fun run() {
                chatHeaderTitle.visibility = View.VISIBLE
                chatHeaderIcon.visibility = View.VISIBLE
                chatHeader.isClickable = true
            }
        },550L)
        mainActivity.isChatHidden = false
    }

    private fun showChatPortraitImmediate(){
        chatHeader.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        chatHeader.requestLayout()
        chatHeaderTitle.text = "CHAT"
        chatHeaderTitle.visibility = View.VISIBLE
        chatHeaderIcon.setImageResource(R.drawable.ic_visibility_on)
        chatHeaderIcon.visibility = View.VISIBLE
        typeMsgBoxnbtnSend.visibility = View.VISIBLE
        srvChat?.isVisible = true
        typeMsgBox.clearFocus()
        mainActivity.isChatHidden = false
    }

    /**
     * Hides the contents at once, then animates the activity guideline from wherever it is to 1.0
     * over 200 ms; v_gl!! throws if the activity has no guideline.
     */
    fun hideChatLandscape(){
        val v_gl = mainActivity.v_gl!!
        chatHeaderTitle.visibility = View.INVISIBLE
        chatHeaderIcon.visibility = View.INVISIBLE
        srvChat?.visibility = View.INVISIBLE
        typeMsgBoxnbtnSend.visibility = View.INVISIBLE
        Utils.animValueChange(v_gl, (v_gl.layoutParams as ConstraintLayout.LayoutParams).guidePercent, 1.0F,200L)
        mainActivity.isChatHidden = true
    }

    /**
     * Jumps the guideline to 1.0 without touching visibility, so the contents stay laid out but
     * off screen.
     */
    fun hideChatLandscapeImmediate(){
        mainActivity.v_gl?.setGuidelinePercent(1.0f)
        mainActivity.isChatHidden = true
    }

    /**
     * Animates the guideline from its current value to 0.7 over 200 ms and reveals the list and
     * input only when the 200 ms runnable runs, so they do not draw while the panel is still
     * narrow.
     */
    fun showChatLandscape(){
        val v_gl = mainActivity.v_gl!!
        chatHeaderTitle.text = "CHAT"
        chatHeaderTitle.visibility = View.VISIBLE
        chatHeaderIcon.visibility = View.VISIBLE
        Utils.animValueChange(v_gl, (v_gl.layoutParams as ConstraintLayout.LayoutParams).guidePercent, 0.7f,200L)
        mHandler.postDelayed(object:Runnable{
            override fun run() {
                chatHeaderTitle.visibility = View.VISIBLE
                chatHeaderIcon.visibility = View.VISIBLE
                srvChat?.isVisible = true
                typeMsgBoxnbtnSend.visibility = View.VISIBLE
            }
        },200L)
        // In landscape the header icon is an arrow instead of the visibility icon used in
        // portrait.
        chatHeaderIcon.setImageResource(R.drawable.ic_arrow_right)
        mainActivity.isChatHidden = false
    }

    /**
     * No-animation counterpart of showChatLandscape, used on view creation and orientation
     * changes.
     */
    private fun showChatLandscapeImmediate(){
        mainActivity.v_gl?.setGuidelinePercent(0.7f)
        typeMsgBoxnbtnSend.visibility = View.VISIBLE
        chatHeaderTitle.text = "CHAT"
        chatHeaderTitle.visibility = View.VISIBLE
        chatHeaderIcon.visibility = View.VISIBLE
        chatHeaderIcon.setImageResource(R.drawable.ic_arrow_right)
        srvChat?.isVisible = true
        mainActivity.isChatHidden = false
    }

}
