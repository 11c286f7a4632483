// The device pieces Robolectric lacks, installed in one call before the app starts: the "AndroidKeyStore"
// provider (AndroidKeyStoreStandIn), the microphone (Microphone) and the speaker (Speaker). Call it from
// inside the Robolectric sandbox (a @Before method or a test), e.g. `@Before fun device() = DeviceStandIns.install()`.
package stubs.device

object DeviceStandIns {
    @JvmStatic
    fun install() {
        AndroidKeyStoreStandIn.install()
        Microphone.install()
        Speaker.install()
    }
}
