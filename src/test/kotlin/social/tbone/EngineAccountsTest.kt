package social.tbone

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import social.tbone.nostr.Nip19
import social.tbone.platform.desktop.DesktopStoragePaths
import social.tbone.platform.desktop.DesktopTPostEngine

class EngineAccountsTest {
    private fun engine(): DesktopTPostEngine {
        val dir = Files.createTempDirectory("tpost-test").toFile()
        return DesktopTPostEngine(storagePaths = DesktopStoragePaths("$dir/data", "$dir/cache"))
    }

    @Test
    fun accountsImportExportSwitchRemoveAndSelfCheck() = engine().use { engine ->
        val generated = engine.generateAccount("Mine")
        val hex = "0000000000000000000000000000000000000000000000000000000000000003"
        val imported = engine.importPrivateKey(hex)
        // BIP-340 test vector 0: secret key 3 has this x-only public key.
        assertEquals("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9", imported.pubkeyHex)
        assertEquals(imported.pubkeyHex, engine.importPrivateKey(engine.exportNsec(imported.pubkeyHex)).pubkeyHex)
        assertEquals(Nip19.hexToNsec(hex), engine.exportNsec(imported.pubkeyHex))
        assertFailsWith<IllegalArgumentException> { engine.importPrivateKey("nsec1qqqqqq") }
        assertEquals(generated.pubkeyHex, engine.setActiveAccount(generated.pubkeyHex).activePubkeyHex)
        val eventId = runBlocking { engine.runSchnorrSelfCheck() }.getOrThrow()
        assertEquals(64, eventId.length)
        val after = engine.removeAccount(generated.pubkeyHex)
        assertEquals(listOf(imported.pubkeyHex), after.accounts.map { it.pubkeyHex })
        assertEquals(imported.pubkeyHex, after.activePubkeyHex)
        assertTrue(runBlocking { engine.runSchnorrSelfCheck(imported.pubkeyHex) }.isSuccess)
    }
}
