/*
 * Runs when a project opens and, if the feature is available, reads three string values by
 * reflectively invoking a static method, using them as a port number, a lobby value and a file
 * path. A port makes it configure JoinLinkFlags for the project. A path makes it wait for a
 * settled lobby configuration, request a lobby URI from JoinLinkFlags, remove any old file at the
 * path and write the URI there. Every literal text, including log lines, error messages, a file
 * suffix and a URL, comes from decrypt, which decodes entries of a table that decodeTable builds
 * when the companion loads, and caches them. Any failure in the body is caught and logged instead
 * of propagating.
 */
package com.intellij.cwm.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.licensing.JoinLinkFlags
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveAccess
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import kotlinx.coroutines.flow.first
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.writeText

/**
 * As a ProjectActivity, execute is a suspend function given the opened project; the companion's
 * started flag makes the real work happen at most once per process, however many projects open.
 */
internal class CodeWithMeStartupActivity : ProjectActivity {
  /**
   * Reads the three values first, then acts on the port, then on the path, so a port-only request
   * returns early at the null path check while a path request goes on to the lobby flow.
   */
  override suspend fun execute(project: Project) {
    // Only the low 32 bits, through key.toInt(), reach each decrypt call here, where they are
    // mixed into both the table index and the decoding stream; the full Long goes to
    // ReflectiveAccess.method.
    val key = 82246742513700L
    try {
      // This check comes before started is set, so while the feature is unavailable every later
      // project repeats the check instead of being shut out for good.
      if (!CodeWithMeAvailabilityService.isAvailable()) return
      // getAndSet is atomic, so if two projects open at the same moment only one sees false and
      // continues.
      if (started.getAndSet(true)) return
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // The id and salt arguments are constant expressions; Int.toChar keeps only the low 16 bits,
      // so (-17381).toChar().code is 65536 - 17381 = 48155.
      val portArgs = ReflectiveAccess.args(decrypt(1881247710 - (-17381).toChar().code, -1881247710 - -(-2406).toChar().code, key.toInt()))
      val portGetter = ReflectiveAccess.method(1868266500608958715L, key)
      val portText = try {
        // A null receiver makes this a static call; the result is cast to a nullable String, so a
        // missing value becomes null rather than an error.
        portGetter.invoke(null, *portArgs) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwrapping the reflective wrapper makes the outer catch log the real exception and its
        // message instead of InvocationTargetException.
        throw e.targetException
      }
      // Text that is absent or not a valid integer gives a null port, which skips the port branch
      // entirely rather than failing.
      val port: Int? = portText?.toIntOrNull()

      val lobbyArgs = ReflectiveAccess.args(decrypt(1881247710 - (-17380).toChar().code, -1881116640 + -(-3144).toChar().code, key.toInt()))
      // The same lookup arguments are used for all three reads; only the args passed to invoke
      // differ.
      val lobbyGetter = ReflectiveAccess.method(1868266500608958715L, key)
      val lobby: String? = try {
        lobbyGetter.invoke(null, *lobbyArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }

      val pathArgs = ReflectiveAccess.args(decrypt(1881247710 - (-17379).toChar().code, 1881247710 - (-17889).toChar().code, key.toInt()))
      val pathGetter = ReflectiveAccess.method(1868266500608958715L, key)
      val pathText = try {
        pathGetter.invoke(null, *pathArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // Relative paths are resolved against the working directory here, so later logging, moving
      // and writing all use one absolute path.
      val lobbyPath: Path? = pathText?.let { Path.of(it).toAbsolutePath() }

      // A port and a lobby file must not be requested together
      check(port == null || lobbyPath == null) {
        // If both a valid port and a path are present, check throws IllegalStateException with
        // this decoded text, which the outer catch logs, so neither branch runs.
        decrypt(1881247710 - (-17378).toChar().code, 1881247710 - (-15193).toChar().code, key.toInt())
      }

      if (port != null) {
        logger.info(decrypt(1881247710 - (-17385).toChar().code, 1881247710 - (-44).toChar().code, key.toInt()) + port +
                    decrypt(1881247710 - (-17384).toChar().code, 1881247710 - (-11064).toChar().code, key.toInt()) + lobby)
        // When no lobby value was supplied, a decoded default text is passed in its place, so
        // configure always receives a non-null lobby together with the port.
        JoinLinkFlags.getInstance(project).configure(
          lobby ?: decrypt(1881247710 - (-17383).toChar().code, 1881247710 - (-21280).toChar().code, key.toInt()), port)
      }

      // With no path there is nothing left to do; the port branch above may already have run.
      if (lobbyPath == null) return

      logger.info(decrypt(1881247710 - (-17382).toChar().code, 1881247710 - (-22473).toChar().code, key.toInt()) + lobbyPath)

      // An existing file is first moved to a fresh temporary name in the same directory and then
      // deleted, so the path is empty before the new URI is written.
      if (lobbyPath.exists()) {
        logger.info(lobbyPath.toString() + decrypt(1881247710 - (-17389).toChar().code, 1881247710 - (-21115).toChar().code, key.toInt()))
        // The temporary file gets an empty prefix and a decoded suffix; createTempFile creates it,
        // which is why the move below needs REPLACE_EXISTING.
        val movedLinkFile = Files.createTempFile(lobbyPath.parent, "",
                                                 decrypt(1881247710 - (-17388).toChar().code, -1881116640 + -(-57).toChar().code,
                                                         key.toInt())).toAbsolutePath()
        Files.move(lobbyPath, movedLinkFile, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decrypt(1881247710 - (-17393).toChar().code, 1881116640 + (-201).toChar().code, key.toInt()) + lobbyPath +
                    decrypt(1881247710 - (-17392).toChar().code, 1881247710 - (-15002).toChar().code, key.toInt()) + movedLinkFile)
        // If this delete fails, the exception ends the whole flow and is logged, and the lobby
        // file is not written.
        Files.delete(movedLinkFile)
        logger.info(decrypt(1881247710 - (-17391).toChar().code, -1881247710 - -(-21363).toChar().code, key.toInt()) + movedLinkFile)
      }

      // A missing service ends the flow with a RuntimeException whose message names the settings
      // class, its class loader and the current ClientId, to help tell which loader or client
      // lacked the service.
      val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                     ?: throw RuntimeException(
                       decrypt(1881247710 - (-17390).toChar().code, 1881247710 - (-9344).toChar().code, key.toInt()) +
                       CodeWithMeSystemSettings::class.java.name +
                       decrypt(1881247710 - (-17397).toChar().code, -1881247710 - -(-20063).toChar().code, key.toInt()) +
                       CodeWithMeSystemSettings::class.java.classLoader +
                       decrypt(1881247710 - (-17396).toChar().code, -1881247710 - -(-5676).toChar().code, key.toInt()) +
                       ClientId.currentOrNull + ')')

      // first suspends until the configuration flow emits something other than Loading, so the
      // Loading branch below can only be reached by the when's exhaustiveness, not by this value.
      when (val config = settings.currentConfig.first { it != LobbyServerConfiguration.Loading }) {
        // Disabled and Enterprise configurations both raise IllegalStateException with a decoded
        // message; the outer catch logs it and the file is never written.
        LobbyServerConfiguration.Disabled -> error(
          decrypt(1881247710 - (-17395).toChar().code, 1881116640 + (-3196).toChar().code, key.toInt()))
        is LobbyServerConfiguration.Enterprise -> error(
          decrypt(1881247710 - (-17394).toChar().code, 1881247710 - (-23821).toChar().code, key.toInt()))
        is LobbyServerConfiguration.Public -> {
          // Only an editable URL that still equals DEFAULT_LOBBY_URL is replaced; a fixed or
          // customised URL is left alone.
          if (config.url.isEditable && (config.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL)) {
            logger.error(decrypt(1881247710 - (-17401).toChar().code, 1881247710 - (-3312).toChar().code, key.toInt()))
            // The service is fetched again with the same null handling as above, so the
            // replacement fails the same way if the service is gone.
            val settings1 =
              ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
              ?: throw RuntimeException(
                decrypt(1881247710 - (-17400).toChar().code, -1881247710 - -(-15510).toChar().code, key.toInt()) +
                CodeWithMeSystemSettings::class.java.name +
                decrypt(1881247710 - (-17399).toChar().code, 1881247710 - (-4190).toChar().code, key.toInt()) +
                CodeWithMeSystemSettings::class.java.classLoader +
                decrypt(1881247710 - (-17398).toChar().code, 1881247710 - (-17476).toChar().code, key.toInt()) +
                ClientId.currentOrNull + ')')
            // The new URL is stored in the settings, but config is the snapshot taken above, so
            // the next log line still prints the old serverURL.
            settings1.setLobbyUrlToPropertiesComponent(
              URL(decrypt(1881247710 - (-17405).toChar().code, -1881247710 - -(-84).toChar().code, key.toInt())))
          }
          logger.info(decrypt(1881247710 - (-17403).toChar().code, 1881247710 - (-10039).toChar().code, key.toInt()) +
                      config.url.serverURL)
          // Blocks for at most one minute; a timeout or a failed future throws, the outer catch
          // logs it, and the file is not written.
          val endpoint: URI = JoinLinkFlags.getInstance(project).requestLobbyUri().toCompletableFuture().get(1, TimeUnit.MINUTES)
          logger.info(decrypt(1881247710 - (-17402).toChar().code, 1881247710 - (-14502).toChar().code, key.toInt()) + endpoint +
                      decrypt(1881247710 - (-17409).toChar().code, 1881247710 - (-17272).toChar().code, key.toInt()) + lobbyPath)
          // writeText creates the file or truncates it and writes the URI text in UTF-8; because
          // of the earlier move and delete, any previous content is already gone.
          lobbyPath.writeText(endpoint.toString())
          logger.info(decrypt(1881247710 - (-17407).toChar().code, 1881247710 - (-23437).toChar().code, key.toInt()) + endpoint +
                      decrypt(1881247710 - (-17406).toChar().code, -1881247710 - -(-737).toChar().code, key.toInt()) + lobbyPath)
        }
        // Kept only so the when covers every case; the first call above never yields Loading.
        LobbyServerConfiguration.Loading -> error(
          decrypt(1881247710 - (-17404).toChar().code, 1881247710 - (-17886).toChar().code, key.toInt()))
      }
    }
    catch (t: Throwable) {
      // Catches every Throwable, including the deliberate check and error failures, and logs a
      // decoded prefix plus the message with the stack trace, so execute never throws.
      Logger.getInstance(this.javaClass).error(
        decrypt(1881247710 - (-17413).toChar().code, -1881247710 - -(-10143).toChar().code, key.toInt()) + t.message, t)
    }
  }

  companion object {
    /**
     * Declared before every field that calls decrypt: companion properties initialise in source
     * order, so moving LOBBY, PORT or PATH above table or cache would make decrypt run on null
     * arrays.
     */
    private val table: Array<String?> = decodeTable()
    /**
     * Has the same 38 slots as table and is indexed the same way; a null slot means that entry has
     * not been decoded yet.
     */
    private val cache = arrayOfNulls<String>(38)

    /**
     * JvmField exposes this decoded text as a plain static field to Java callers, computed once
     * when the companion loads.
     */
    @JvmField
    val LOBBY: String = decrypt(1293478936, -1293459646, 81903732860892L.toInt())

    @JvmField
    val PORT: String = decrypt(1293478943, -1293456011, 81903732860892L.toInt())

    private val PATH: String = decrypt(1293478942, 1293480605, 81903732860892L.toInt())

    private val logger = Logger.getInstance(CodeWithMeStartupActivity::class.java)
    /**
     * Lives in the companion, so it is shared by every instance and every project for the life of
     * the process.
     */
    private val started = AtomicBoolean(false)

    // Builds the encoded string table from two segments, each made of length-prefixed chunks
    private fun decodeTable(): Array<String?> {
      // Both segments write into this one 38-slot array; more chunks than slots would throw
      // ArrayIndexOutOfBoundsException while the companion loads.
      val strings = arrayOfNulls<String>(38)
      // The first segment fills slots from 0 with a first chunk length of 43 and segment key 116,
      // and returns the next free slot.
      val count = decodeSegment("A\u00ac\u00bb|,V\u0013U\u001f\u00127_\u00bc\u008b\u00cd\u0013\"T\u0001AF\u00bd\u0016g\u00c3\u00b9\u001fDp\u00ad\u0013-J^\u00c5I\u00d6)\u0009\u00a0\u00e3\u00f2\u009d\u001cPK\u0099\u0080h\u00c9\u009b\u00a6\u000el\u0015\u0090\u00f6|J+\u00ef;0\u00af\u0083]m\u0090\u0014\u00b3]+ (\u00f9\u0096\u00d6\u0089\u0003\u00a7\u00ff\u0089G\u00e5\u00f5\u00e8\u00d0\u0089\u00be\u0097\u0089&\u00f3`\u0085\"\u008e\u0098\u00b6z\u00b18\u00f00aL\u00f0F\u00e2\u00db.\u001cp)eM\u00b9 \u009d(d\u00fc\u001bT\u00a1=]\u00dd\u00a4F<<Z'u#\u00d6>\u0015\u00ca\u0006\u00a2\u00e0j\u000f*\u0088,f\u008c\u00fb\u00eeV1eP\u00856\u00a5\u00f9PM\\\u00e3\u00d2u\u0094\u0090\u001a\u00ec\u0089'\u00b7\u00ae\u00f8t\u0095-\u00bcZ\u00e0\u001a)H\u00c4N\u00f6Y\u000ca[K\u0019\u00da\u0080\u00c5X\u00f7\u0002\u0095?\u0005\u001ce\u000d\u00a31\u00c6\u0008^V\u00ba\u001b\u008c\u00cc\u00fa\u00ad\u00ff\u0000h\u00ba_I\u00b1\u0008/\u00a7\u00d1\u00e1Q\u009a\u0097J\u0001n\u0010\u000d\u00a3:\u00c6\u00cbQ\u00de\u00b2\u00b0\$(!\u0085\u00ef|P\u0014x\u00af\u00a2\u000b\u00b8\u0017\u0093#\u000bX~g%\u0093\u0013\u00a2\u00b0\u0089\u001c'\u0008\u00b3\u00d3\u0009\u00a0e\u00c7\u00eaq\u0000\u0000\u0006\u000b\u009a\u0002\u00eat\u00f2\u00045\u00cc\u001c\u001d\u0008c\u00ce=+\u00da\u008f/\u000f\u0008\u000d\u00de\u001b:\u00de\u00da\u0010c\"k\u0087\u00cb\u00ca\u00e2Ta?\u00e0W\u0019\u00a2\u009d\u008e\u00dc\u001d\u00c6\u00a5\u00d92\u0096\u0010\u00f8a\u007f\u00f9\u00d8\u009e\u008cqH\u00ea\u0012\u0007\u000dN\u00c2\u00f2N\u00d0\u000b\u00da\u00cb\u009c\u001b\u008d\u00f5?5\u007f.\u00b9{\u0088'\u00de\u00b2\u00f0\u0018\u0019!\u008c\u009b\u00d1S\u00b2y%L1\u00bf)\u0083\u009ePR\u00ab\u00de\u00d9a+(G \u00b2\u00cf\u0088\$\u009c\u0087\u0018\u008a\u0086\u00e1\u0080j\u0000W_\u009e\u0085\u0019A-~W\u00daL\u00f1\u0007\u00e6\u00e9\u00a2L?\u00af@\$m\u00b4S)H\u00bcU\u0004\u00f9W\u0086\u00c1\u0091>z\u00c0Hn\u00a6\u00b8\u008e\u00be\u000cSmf*\u001dK\u00ef\u00f1\u009d\u00c1\u00178\u00e9\u00d7^\u00b7\u00c6\u009f/\u00e0\u001ag\u00ea\u00c5\u0008\u00f6\u008fE.\u00a0\u0093\u00aa\u00cd\u001dv\u00f5\u00e5\u00f0\u00bb<\u00d88['\u00f3\u00f6\u0009\u00ddg\u00ec\u0008\u00f0zn(l\u00d3d\u00ca\\\u0019\u0012\u00e8\u00fa\u0094t\u00165\u00f0\u00a1.\u00e2R\u0009\u0081\u00e4%\u00c0:\u001fU\u0094\u00a9\u00d9c{0\u0010c\u00d6<\u00f0\u00b2\u00a4\u008b\u009c`\u0008A\u00e3\u0092\u009d\u00ef.6\u00fd\"+\u0095\u00c3\u0088\u00e3\u001cA6\u00e4v\u0099\u0086\u008d\u000a\u00de\u008d\u0086\u00b7\u00d1p\u0097X\u00d8h{\u00d8X\u00ba\u009c\u00f5JzR\u0015\u000d\u0081`\u000b\u001a\u00ef\u0081=\u009a`1\u0012\u00b0\u00cc\"t\u00e2n\u0088\u00ac\u0013M'O\u00ba\u00b3\u0012\u0011%\u00a7Z6d\u00aaI_i\u00af\u00e97\u00b7\u0017\u00b5p\u00c0=\u0092k\u0091+\u000e\u00e7\u0097BM\u0000fV\u00e7\u0084\u00fb\u00b2\u00d0\u00e3FY\u00dd\u00bf\u009e\u0080\u00c0\u00bd\u0014bI\u008e\u00cd\u00f1\u00f9\u001e\u00a0\u00cd\u0088i\u00d3\u00fb\u00b3\u00c5\u00a8\u00b6w\u00ba\u00da\u000eo\u00dd\u00bb\u0005\u00c8\u00e8\u00d6K\u00f1'9\u00c6\u0092.\u000a;9\u00fc\u0095\u0013;\u00c5\u00ff\u00d3\u008d\u0014\u001b0\u00df\u00ad;2\u000e\u0010\u008bMy\u00b1!\u00ec\u00acM\u008d \u0012\u0098\u0000\u0010\u00ab=V\u00b1\u00c5\u00aa\u00f1\u00094<\u00bc\u00a0\u009cq\u00ab\u00e9\u0004\u0097\u00c4H\u001c\$E\u009e\u00be\u00ac\u001eV\u00c0A\u0017\u0003I\u00de\u009fy\u00c5\u00b1\u00f4\$\u00e9\u0087t\u00ac\u0084\u0088\u00aa6^\u00a3\u00f3\u00b3\u00efe\u00d3\u00cbK\u0087\u0000\u0000", 43, 116, strings, 0)
      // The second segment starts where the first stopped, with its own first length and key; its
      // returned count is not needed.
      decodeSegment("}TG\u0018\u00c8\u00a1\u00f4\u00d0\u0098\u00d9\u00bc]\u00b8\u00be\u00f8\u0008\u00c2\$\u00ee7#5\u0002\u00e6\u0082\u0006\u00f4\u00e6+\u00f1\u0091\u00d6\u00a0\u00fa\u00b6\u00b22P\u0085\u00a5\u00d6\u0095\u00c1\u0093!\u0092il\u009d\u0090]\u00b7\u0000\u008c.\u008d\u00cdY\u00e7M\u001f\u00fac\u00a8\u0095\u0000\u00c9\u00a8\u00c7\u00ace\u000f \u00fd\u008aW\u00c3\u00ca\u00da\u00b4\u00bf\u00904\u00bd\u00e0\u0098\u0009\u00fc\u00feB\u00fa\u00e7\u00e6#\\1\u00ce\u0081\u00c5\"\u00a4H)E!", 28, 37, strings, count)
      return strings
    }

    /**
     * Splits data into chunks, where each chunk after the first is preceded by one character
     * holding its length, decodes each chunk, stores it at strings[count] and returns the slot
     * after the last one written.
     */
    private fun decodeSegment(data: String, firstLength: Int, segmentKey: Int, strings: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Starting at -1 lets the pos++ at the top of each loop skip the length character; for the
      // first chunk it simply moves to 0. With firstLength 43, the first chunk is data[0..42],
      // data[43] gives the next length, and that chunk starts at 44.
      var pos = -1
      while (true) {
        pos++
        val chars = data.substring(pos, pos + length).toCharArray()
        for (index in chars.indices) {
          // The mask repeats every 7 characters, so index 9 uses 9 % 7 = 2, that is 67.
          val mask = when (index % 7) {
            0 -> 66
            1 -> 85
            2 -> 67
            3 -> 14
            4 -> 122
            5 -> 125
            else -> 95
          }
          // Each character is XORed with segmentKey xor mask; with segment key 116 and mask 67
          // that is 116 xor 67 = 55.
          chars[index] = (chars[index].code xor (segmentKey xor mask)).toChar()
        }
        // intern makes each decoded entry the canonical String instance for its text.
        strings[count++] = String(chars).intern()
        pos += length
        // The loop stops only when a chunk ends exactly at or past the end of data; a length
        // character pointing past the end would make substring throw.
        if (pos >= data.length) return count
        // the character after a chunk gives the length of the next one
        length = data[pos].code
      }
    }

    // Decodes one table entry on first use and caches it
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      // Folds id, key and a constant into a 16-bit index; only results from 0 to 37 fit the table
      // and cache, and any other value throws ArrayIndexOutOfBoundsException.
      val index = (id xor key xor 0xffffcbe7.toInt()) and 0xffff
      // The cache lookup makes every call after the first return the same interned String without
      // decoding again.
      if (cache[index] == null) {
        val chars = table[index]!!.toCharArray()
        // The shift is chosen by the low byte of the still-encoded first character, through a
        // fixed 256-entry lookup where 255 falls to the else value 75.
        val shift = when (chars[0].code and 0xff) {
          0 -> 11
          1 -> 38
          2 -> 20
          3 -> 57
          4 -> 178
          5 -> 164
          6 -> 182
          7 -> 14
          8 -> 188
          9 -> 124
          10 -> 218
          11 -> 246
          12 -> 193
          13 -> 89
          14 -> 233
          15 -> 102
          16 -> 225
          17 -> 220
          18 -> 146
          19 -> 79
          20 -> 181
          21 -> 222
          22 -> 64
          23 -> 109
          24 -> 150
          25 -> 253
          26 -> 37
          27 -> 117
          28 -> 169
          29 -> 219
          30 -> 30
          31 -> 187
          32 -> 131
          33 -> 160
          34 -> 156
          35 -> 155
          36 -> 86
          37 -> 239
          38 -> 149
          39 -> 157
          40 -> 26
          41 -> 154
          42 -> 183
          43 -> 24
          44 -> 202
          45 -> 101
          46 -> 95
          47 -> 123
          48 -> 44
          49 -> 172
          50 -> 52
          51 -> 29
          52 -> 213
          53 -> 179
          54 -> 204
          55 -> 92
          56 -> 36
          57 -> 232
          58 -> 249
          59 -> 18
          60 -> 176
          61 -> 195
          62 -> 87
          63 -> 235
          64 -> 70
          65 -> 145
          66 -> 192
          67 -> 21
          68 -> 244
          69 -> 83
          70 -> 112
          71 -> 19
          72 -> 224
          73 -> 59
          74 -> 139
          75 -> 216
          76 -> 242
          77 -> 23
          78 -> 15
          79 -> 7
          80 -> 68
          81 -> 148
          82 -> 2
          83 -> 55
          84 -> 194
          85 -> 122
          86 -> 118
          87 -> 120
          88 -> 98
          89 -> 28
          90 -> 162
          91 -> 54
          92 -> 81
          93 -> 106
          94 -> 255
          95 -> 254
          96 -> 8
          97 -> 135
          98 -> 56
          99 -> 134
          100 -> 16
          101 -> 206
          102 -> 71
          103 -> 243
          104 -> 174
          105 -> 129
          106 -> 127
          107 -> 39
          108 -> 121
          109 -> 49
          110 -> 142
          111 -> 201
          112 -> 17
          113 -> 196
          114 -> 136
          115 -> 114
          116 -> 113
          117 -> 5
          118 -> 128
          119 -> 132
          120 -> 126
          121 -> 152
          122 -> 231
          123 -> 6
          124 -> 47
          125 -> 85
          126 -> 252
          127 -> 43
          128 -> 25
          129 -> 45
          130 -> 230
          131 -> 250
          132 -> 93
          133 -> 210
          134 -> 111
          135 -> 236
          136 -> 163
          137 -> 208
          138 -> 175
          139 -> 91
          140 -> 190
          141 -> 9
          142 -> 227
          143 -> 130
          144 -> 168
          145 -> 48
          146 -> 33
          147 -> 105
          148 -> 0
          149 -> 46
          150 -> 180
          151 -> 63
          152 -> 34
          153 -> 245
          154 -> 72
          155 -> 141
          156 -> 4
          157 -> 133
          158 -> 96
          159 -> 82
          160 -> 173
          161 -> 228
          162 -> 50
          163 -> 10
          164 -> 74
          165 -> 166
          166 -> 184
          167 -> 67
          168 -> 104
          169 -> 1
          170 -> 237
          171 -> 185
          172 -> 99
          173 -> 151
          174 -> 61
          175 -> 69
          176 -> 167
          177 -> 94
          178 -> 161
          179 -> 189
          180 -> 76
          181 -> 60
          182 -> 229
          183 -> 107
          184 -> 78
          185 -> 199
          186 -> 137
          187 -> 125
          188 -> 51
          189 -> 90
          190 -> 40
          191 -> 209
          192 -> 22
          193 -> 13
          194 -> 165
          195 -> 73
          196 -> 115
          197 -> 198
          198 -> 140
          199 -> 200
          200 -> 240
          201 -> 103
          202 -> 248
          203 -> 53
          204 -> 241
          205 -> 212
          206 -> 58
          207 -> 138
          208 -> 186
          209 -> 84
          210 -> 66
          211 -> 143
          212 -> 35
          213 -> 100
          214 -> 171
          215 -> 205
          216 -> 147
          217 -> 3
          218 -> 158
          219 -> 88
          220 -> 217
          221 -> 211
          222 -> 153
          223 -> 80
          224 -> 238
          225 -> 223
          226 -> 32
          227 -> 159
          228 -> 31
          229 -> 97
          230 -> 144
          231 -> 27
          232 -> 221
          233 -> 215
          234 -> 170
          235 -> 214
          236 -> 203
          237 -> 119
          238 -> 247
          239 -> 207
          240 -> 65
          241 -> 116
          242 -> 226
          243 -> 12
          244 -> 77
          245 -> 177
          246 -> 108
          247 -> 234
          248 -> 191
          249 -> 251
          250 -> 62
          251 -> 42
          252 -> 41
          253 -> 110
          254 -> 197
          else -> 75
        }
        // Characters at even positions start from the low byte of salt xor key and those at odd
        // positions from the second byte, each reduced by the shift.
        val mixed = salt xor key
        // A negative difference wraps into 0..255; for a low byte of 10 and a shift of 20, even
        // becomes -10 + 256 = 246.
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Even and odd positions each carry their own rolling key, which after every character
        // depends on the decoded character, so each character's result depends on all earlier ones
        // in the same lane.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor even).toChar()
            // The key is rotated right by 3 within 8 bits and XORed with the decoded character;
            // rotating 246 (11110110) gives 222 (11011110).
            even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Stored interned, so repeated lookups of the same entry share one String instance.
        cache[index] = String(chars).intern()
      }
      return cache[index]!!
    }
  }
}
