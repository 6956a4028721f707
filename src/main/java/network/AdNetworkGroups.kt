package network

/**
 * Which adapters start when: `groups` at init, before the server has answered; `server` once the
 * server's init config is applied; `prebid` names the networks whose adapters live in their own
 * package.
 */
object AdNetworkGroups {
    val groups: List<AdNetwork> = emptyList()
    val server: List<AdNetwork> = listOf(AdNetwork.Admob)
    val prebid: List<AdNetwork> = emptyList()
}
