/*
 * Shows a two-tab party screen where two buttons swap one child container between a party-info
 * fragment and a members fragment. The active tab's button is colored primary and the other
 * secondary. Both child fragments are built once with this fragment and reused on each switch. The
 * info tab is shown first whenever the view is created.
 */
package xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.Party

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView

import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.Party.partyFragments.PartyInfoFragment
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.Party.partyFragments.PartyMembersFragment

class PartyFragment : Fragment() {

    /**
     * Set in onCreate, which runs before onCreateView, so the click handlers' !! dereferences
     * depend on that order.
     */
    var mainActivity: MainActivity? = null
    companion object {
        const val PARTY_INFO_TAG = "PI"
        const val PARTY_USERS_TAG = "PU"
    }

    /**
     * Replace keeps a single child in the container, and the tag names it in the child
     * FragmentManager.
     */
    fun changeFragment(fragment: Fragment, tag: String){
        childFragmentManager.beginTransaction().replace(R.id.fragment_container_party, fragment, tag).commit()
    }
    private var fragmentContainerParty: FragmentContainerView? = null

    /**
     * These single instances are re-added on every tab switch rather than rebuilt.
     */
    private val partyInfoFragment = PartyInfoFragment()
    private val partyUsersFragment = PartyMembersFragment()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = requireActivity() as MainActivity

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_party, container, false)
        fragmentContainerParty = view.findViewById(R.id.fragment_container_party)

        val btnPartyInfo = view.findViewById<Button>(R.id.btnPartyInfo)
        val btnPartyMembers = view.findViewById<Button>(R.id.btnPartyMembers)
        btnPartyInfo.setOnClickListener {
            changeFragment(partyInfoFragment, PARTY_INFO_TAG)
            btnPartyInfo.setBackgroundColor(ContextCompat.getColor(mainActivity!!, R.color.primary))
            btnPartyMembers.setBackgroundColor(ContextCompat.getColor(mainActivity!!, R.color.secondary))
        }

        btnPartyMembers.setOnClickListener {

            changeFragment(partyUsersFragment, PARTY_USERS_TAG)
            btnPartyMembers.setBackgroundColor(ContextCompat.getColor(mainActivity!!, R.color.primary))
            btnPartyInfo.setBackgroundColor(ContextCompat.getColor(mainActivity!!, R.color.secondary))
        }

        // start with this one fragment active
        changeFragment(partyInfoFragment, PARTY_INFO_TAG)
        // Only the info button is colored here, so the members button keeps its layout background
        // until the first click.
        btnPartyInfo.setBackgroundColor(ContextCompat.getColor(mainActivity!!, R.color.primary))

        return view
    }
}
