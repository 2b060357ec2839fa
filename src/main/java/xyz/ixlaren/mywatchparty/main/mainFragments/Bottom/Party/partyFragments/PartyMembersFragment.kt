/*
 * Shows party members in a RecyclerView whose adapter is given the shared users list. While
 * resumed, a network callback passes each client list to the base NetCallback handling and then
 * refreshes the adapter on the UI thread. The callback is removed on pause.
 */
package xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.Party.partyFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.net.NetCallback
import xyz.ixlaren.mywatchparty.net.NetworkClient
import xyz.ixlaren.mywatchparty.net.Packet
import xyz.ixlaren.mywatchparty.rcv_members.MembersAdapter

class PartyMembersFragment : Fragment() {
    var adapter: MembersAdapter? = null
    var mainActivity: MainActivity? = null

    companion object {
        /**
         * Held in the companion, so one list is shared by every instance and outlives this
         * fragment's views.
         */
        var users: ArrayList<Packet.ClientData> = ArrayList<Packet.ClientData>()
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
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_party_members, container, false)

        // define adapter
        adapter = MembersAdapter(mainActivity!!, users)
        val rv = view.findViewById<RecyclerView>(R.id.rvUsers)

        rv.adapter = adapter

        rv.layoutManager = LinearLayoutManager(mainActivity)

        return view
    }

    private var netCallback: NetCallback? = null
    override fun onResume() {
        super.onResume()
        netCallback = object : NetCallback() {
            override fun onClientList(list: List<Packet.ClientData>?) {
                super.onClientList(list)

                // RecyclerView updates belong on the UI thread, so the refresh is posted through
                // the activity.
                mainActivity?.runOnUiThread {
                    adapter?.notifyDataSetChanged()
                }
            }
        }

        // A fresh callback is registered on each resume, and onPause removes the one stored here.
        NetworkClient.INSTANCE.addListener(netCallback!!)

        // Refreshes right away so changes made while paused appear without waiting for the next
        // list.
        adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        if(netCallback!=null){
            NetworkClient.INSTANCE.removeListener(netCallback!!)
        }
    }
}
