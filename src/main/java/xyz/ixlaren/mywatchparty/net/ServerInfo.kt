/*
 * Holds a server's protocol number and version string, which default to 0 and empty.
 */
package xyz.ixlaren.mywatchparty.net

class ServerInfo {
    var protocol = 0
    var version = ""

}
