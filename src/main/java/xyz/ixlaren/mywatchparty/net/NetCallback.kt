/*
 * Provides default handlers for network events that rebuild the shared static chat list in
 * ChatFragment and the member list in PartyMembersFragment from the data the server sends. Player
 * sync writes the new URL and position into MainActivity's stored state. Subclasses override these
 * open methods to add their own behaviour.
 */
package xyz.ixlaren.mywatchparty.net

import xyz.ixlaren.mywatchparty.main.MainActivity
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.ChatFragment
import xyz.ixlaren.mywatchparty.main.mainFragments.Bottom.Party.partyFragments.PartyMembersFragment

open class NetCallback {
    open fun onConnect(connected: Boolean) {
    }

    open fun onDisconnect(outdated: Boolean) {
        ChatFragment.msgs.clear()
    }

    /**
     * The member list is replaced wholesale, so a null list leaves it empty.
     */
    open fun onClientList(list: List<Packet.ClientData>?) {
        PartyMembersFragment.users.clear()
        if (list != null) {
            PartyMembersFragment.users.addAll(list)
        }
        // Stable sorts: the room admin ends up first, followed by the local user
        if (PartyMembersFragment.users.size > 1) {
            PartyMembersFragment.users.sortByDescending { v: Packet.ClientData -> v.identifier == NetworkClient.INSTANCE.identifier }
        }
        if (PartyMembersFragment.users.size > 1) {
            // Because this sort runs last, the admin wins over the local user: [B, Local, Admin]
            // becomes [Local, B, Admin], then [Admin, Local, B].
            PartyMembersFragment.users.sortByDescending { v: Packet.ClientData -> v.identifier == NetworkClient.INSTANCE.room_admin }
        }
    }

    open fun onRoomLock(locked: Boolean) {
    }

    /**
     * HashMap gives no order for its values, so the messages are sorted by msg_timestamp, oldest
     * first, after being copied in.
     */
    open fun onChatSync(list: HashMap<Long, Packet.ChatMessage>?, newCount: Int) {
        ChatFragment.msgs.clear()
        if (list != null) {
            ChatFragment.msgs.addAll(list.values)
        }
        if (ChatFragment.msgs.size > 1) {
            ChatFragment.msgs.sortBy { v: Packet.ChatMessage -> v.msg_timestamp }
        }
    }

    open fun onPlayerSync(new: Packet.Player, old: Packet.Player) {
        // Only the new state is stored, and each sync overwrites the previous url and position.
        MainActivity.storeState("url",new.url.url)
        MainActivity.storeState("position",new.position)
    }
}
