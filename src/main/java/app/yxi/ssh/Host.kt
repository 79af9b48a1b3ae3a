package app.yxi.ssh

/** 存下的一台机器。 */
data class Host(val name: String, val address: String, val port: Int = 22, val user: String) {
    /** 没起名就显示 user@address。 */
    val display: String get() = name.ifBlank { "$user@$address" }
}
