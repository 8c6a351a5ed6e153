/*
 * Tracks one guest client's connection to a project and reports when it starts and ends.
 * startSession captures the connection, its endpoint, the join link session id and an optional
 * notifier. It then reports the connection and logs a usage event on a background coroutine.
 * handleDisconnect measures elapsed time, picks a reason from the connection state, and reports
 * and logs the end the same way, so it depends on the fields startSession filled. Log messages
 * come from a packed string table in the companion, unpacked once and decoded lazily per slot.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.licensing.JoinLinkPayload
import com.intellij.cwm.core.connection.lookup.ConnectionLookup
import com.intellij.cwm.core.reporting.ClientMonikers
import com.intellij.cwm.core.reporting.ConnectionNotifier
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.model.Connection
import com.intellij.platform.split.connection.model.TerminatedState
import com.intellij.platform.split.connection.model.client.endpoint.ClientEndpoint
import com.intellij.platform.split.connection.model.session.NegotiatedConnection
import com.jetbrains.codeWithMe.client.ClientInfo
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connections.ServerConnectionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One instance serves one guest ClientProjectSession, and the reporting coroutines run in the
 * supplied coroutineScope.
 */
class GuestSessionService(private val clientSession: ClientProjectSession, private val coroutineScope: CoroutineScope) : LifetimedService() {
  companion object {
    /**
     * Built once when the companion initializes, and holds the 17 raw entries that decodeString
     * reads by slot.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Parallel cache to encodedStrings with the same 17 slots, where a null slot means that entry
     * has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(17)
    private val LOG = Logger.getInstance(GuestSessionService::class.java)

    // Builds the encoded string table from two blocks of length-prefixed entries, each entry masked with its block key.
    private fun unpackStrings(): Array<String?> {
      // The two blocks together must fill at most 17 entries, or the store in unpackBlock throws
      // ArrayIndexOutOfBoundsException.
      val strings = arrayOfNulls<String>(17)
      // The first block starts with an entry of length 14 and uses block key 7, writing from index
      // 0. The returned count is the next free index.
      val count = unpackBlock("\u0006p\u00abC\u00bb\u0089\u008f~\u00c8\u00e9W\u00dfG\u0002\u0000Z\u0087\u00f0:\u00c2\u009c\u008c\u0010D\u0014\u00ab\u00d0\u008f\u009d\u00133~\u0083\u00e9\u00a2U\u00d1s\u00e2\u0085\u000d\u00e3|rh\u001188\u001a\u00d1\u00c6\u00b7\u000a\u00ca\\)\u00a6\u0018\u0092 \u00a3\u00dac\u00fd\u009f|\u0081N\u00ec\u00b0Fe\u00f4\u0000\u0014\u00c1\u00be_O\u0099\u00cc4\u00e2\u00ee\u00e5\u009b\u00a7\u0006\u00f2\u00fc\u0017\u00dd\u00b2\u0008\u00f3\u00ea\u0094\u0014\u00c5\u00d3\u00a7\u00e6\u001fo\u00bc\u00a1\u0015\u00edG|4\u00f6]\u00ad\u0097\u0019x\u00b1gl\u00aas9`2du\u00dc\u0016\u00fd\u00aeq_\u00e5\u0082X\u00a8\u00f2\u00fd\u000e\u0092=\u00e5\u0014\u000f\u007f\u00dfn\u00ab\u0015\u00d91'g\u008et\u00d3\u00a8*\u0002\u00e7\u00c7\u00be& \u00cc\u009e\u001d\u0019\u000du%-\u0013\u00b0W6\u00a3&!\u009a:\u00b89DX\u0089\u001c\u0087\u000cCK2\u00c9\u00a6t\u0006\u0094\u00ddC5K\u008d\u00e5\u00db\$y\u00a2\u007fCM\u00ef\u00eb#\u008al\u00cb\u0009\u00b3\u008f u\u0087\u0019\u00e5\u0016\u009c\u008bs\$0\u0093\u00ee\$\u00e6\u00b5\u00afoS\u0007\u00f7\u008cbH\u00fa\u0000p\u00ea|\u000b\u00da\u001c\u0010B\u00de1\u0000U<\u0006\u000dR\u00d4\u00060\u00e9tJ\u001c~\u00d9M\u00c7\u009c\u00ae\u00fa\u00f4&\u00c2\$\u001f\u0095},\u0088Cc\u0012\u00ac\u00bc\u00c2\u00ff\u000e0}\u00abA\u0080N\u00f7\u00cd\u00c0\u00c4<\u00a4;\u00af\u00b2\u0093\u00a6p\u00a9UE+\u008b\u0000C\u00db\u00de\u0011C NS\u00d82W\u00b0\u0095\u00b0\u001a\u00d9P9\u00f1\u00dd3\u0018Oq\u00ca\u00ff\u00ae\u0082\u009f w'A\u0011\u009e?\u000e\u00c9\u008d9\u0081\u00e64\u00cd\u00de\u00f5-\u00c1\u0003\u0090\u00af\u0001\u00f7\u00da\u0016\$\u007f\u0095\u0001\u00b0\u0098\u00e8Du\u00dea\"\u0082#\u00911u70x!\u00c9VC\u000a\u0096\u0016\u00ba\u0094\u0098.\u00be+\"\u0003\u00a3dM\u00f7w\u0009\u00e6\u00bbX\u00b1\u00ae\u00a3v9\u0000 s.)\u00d4\u00bb\u0004PFx\u00b2\u00d1\u00a2\u00a78Bo\u0006u\u00c2\u0088\u000f\u0000\u00b9L\u00c1\u00f6\u009ev\u001c\u00dd\u009b\u0008#\u0018OD\u00f8\u0016\u0081\u00e5\u00f6\u00ce\u00a4\u0007`}`\u0019dm\u0014\u00af\u00a4\u00a5\u0083\u0016\u00f7\u0080 \u00e7\u000cf\u0005\u000a\u0005\u00d4\u0003\u00d7", 14, 7, strings, 0)
      // The second block starts at count so its entries follow the first block's. Its return value
      // is not needed.
      unpackBlock("t\u00e7W\u00f3\u00c0\u00da\u00e4\u0019\u00bb\u00e0\u00ff\u00e8\u0010\u00afKY\u00c0.\u00e5-c\u0017n\u0080\u00f9:\u00c7\u00a10L=\u00c2\u008d\u001eA\u0010\u00c1C\u0081m\u0086\u00f6\u0083\u009b\u0080\u00d6\u00e7\u00f9-'\u000e\u0001>,\u0099\u0091\u009d\u0084#\u00d6\u00b8\"\u009e\u008bU\u00e3\u0082\u00dd(\u00c1\u001fR|\u000f\u00b4\u00e31y\u008b\u00cd\u0003\u00ed,\u0011\u000b\u00e5\u000e\u00c7\u0092\u00d9\u0005\u0017\u00e51?(D\u00d7z\u009e\u00b8\u0017\u00e6\u00a7gz\u00c1=\u0093F\u00d9\u000c\u00b5\u0012\u00d2\u00f2*\u008fsP\u000d\u00c5\u0091dR\u00a6\u0019\"f?\u00fe\u0092\u00af\u00fa~\u00df\u0002\u00d4@SpG\u0014Bg\u0081\u00ff\u0094\u0003\u00d0G\u00d9l\u00c4", 71, 83, strings, count)
      return strings
    }

    /**
     * Walks the block entry by entry, and each entry is unmasked, interned and stored at the next
     * index. The caller gives the first entry's length, and each later entry is preceded by one
     * char whose code is its length. Returns the index after the last stored entry.
     */
    private fun unpackBlock(block: String, firstLength: Int, blockKey: Int, strings: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        // substring throws if a length prefix runs past the end of the block, so every prefix must
        // match the block's real size.
        val chars = block.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The mask cycles with period 7 by position inside the entry and restarts at 0 for each
          // entry. For example, position 8 gives 8 % 7 = 1, so mask 30, and with block key 7 the
          // char is xored with 7 xor 30 = 25.
          val mask = when (j % 7) { 0 -> 114; 1 -> 30; 2 -> 9; 3 -> 20; 4 -> 121; 5 -> 126; else -> 6 }
          chars[j] = (chars[j].code xor (blockKey xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += length
        // An offset exactly at the end means the last entry used up the block, so there is no
        // trailing length char to read.
        if (offset >= block.length) return count
        // The length prefix is a char code, so an entry can be at most 65535 chars long.
        length = block[offset].code
        offset++
      }
    }

    // Decodes a table entry on first use; the slot and both rolling masks are derived from the arguments.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot comes only from index and key, and must land in 0..16 or the array access throws.
      // Callers in one method share a key (for example 402751816 in handleDisconnect), so the
      // differing low bits of index select the entry.
      val slot = (index xor key xor 0x6c31) and 0xffff
      // Only the first call for a slot decodes, and later calls return the cached string whatever
      // seed they pass.
      if (decodedStrings[slot] == null) {
        // Fails with a NullPointerException if unpackStrings left this slot empty, and an empty
        // entry would throw on chars[0].
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first char picks a shift from a fixed 256-way table, and 255
        // falls to the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 217; 1 -> 204; 2 -> 62; 3 -> 154; 4 -> 97; 5 -> 228; 6 -> 27; 7 -> 152; 8 -> 198; 9 -> 225
          10 -> 209; 11 -> 162; 12 -> 70; 13 -> 220; 14 -> 210; 15 -> 208; 16 -> 129; 17 -> 9; 18 -> 181; 19 -> 199
          20 -> 110; 21 -> 0; 22 -> 111; 23 -> 237; 24 -> 155; 25 -> 164; 26 -> 184; 27 -> 224; 28 -> 7; 29 -> 56
          30 -> 194; 31 -> 193; 32 -> 175; 33 -> 195; 34 -> 118; 35 -> 52; 36 -> 34; 37 -> 117; 38 -> 67; 39 -> 8
          40 -> 169; 41 -> 147; 42 -> 122; 43 -> 47; 44 -> 161; 45 -> 102; 46 -> 53; 47 -> 96; 48 -> 98; 49 -> 94
          50 -> 30; 51 -> 137; 52 -> 58; 53 -> 105; 54 -> 233; 55 -> 149; 56 -> 191; 57 -> 32; 58 -> 26; 59 -> 22
          60 -> 185; 61 -> 190; 62 -> 93; 63 -> 182; 64 -> 174; 65 -> 123; 66 -> 156; 67 -> 116; 68 -> 141; 69 -> 64
          70 -> 24; 71 -> 211; 72 -> 39; 73 -> 201; 74 -> 157; 75 -> 196; 76 -> 255; 77 -> 83; 78 -> 231; 79 -> 13
          80 -> 90; 81 -> 188; 82 -> 246; 83 -> 76; 84 -> 151; 85 -> 66; 86 -> 253; 87 -> 78; 88 -> 127; 89 -> 121
          90 -> 37; 91 -> 101; 92 -> 251; 93 -> 46; 94 -> 165; 95 -> 54; 96 -> 158; 97 -> 186; 98 -> 180; 99 -> 229
          100 -> 214; 101 -> 74; 102 -> 136; 103 -> 25; 104 -> 166; 105 -> 148; 106 -> 99; 107 -> 103; 108 -> 17; 109 -> 72
          110 -> 179; 111 -> 100; 112 -> 86; 113 -> 69; 114 -> 192; 115 -> 232; 116 -> 91; 117 -> 68; 118 -> 21; 119 -> 245
          120 -> 59; 121 -> 177; 122 -> 126; 123 -> 250; 124 -> 134; 125 -> 222; 126 -> 213; 127 -> 197; 128 -> 215; 129 -> 254
          130 -> 33; 131 -> 173; 132 -> 138; 133 -> 144; 134 -> 4; 135 -> 28; 136 -> 142; 137 -> 172; 138 -> 241; 139 -> 163
          140 -> 223; 141 -> 124; 142 -> 243; 143 -> 200; 144 -> 205; 145 -> 42; 146 -> 252; 147 -> 170; 148 -> 82; 149 -> 73
          150 -> 230; 151 -> 29; 152 -> 218; 153 -> 11; 154 -> 145; 155 -> 45; 156 -> 189; 157 -> 238; 158 -> 15; 159 -> 51
          160 -> 114; 161 -> 12; 162 -> 50; 163 -> 139; 164 -> 239; 165 -> 1; 166 -> 125; 167 -> 61; 168 -> 176; 169 -> 41
          170 -> 219; 171 -> 234; 172 -> 135; 173 -> 71; 174 -> 212; 175 -> 79; 176 -> 216; 177 -> 107; 178 -> 49; 179 -> 2
          180 -> 38; 181 -> 203; 182 -> 75; 183 -> 146; 184 -> 31; 185 -> 55; 186 -> 20; 187 -> 112; 188 -> 183; 189 -> 104
          190 -> 150; 191 -> 23; 192 -> 120; 193 -> 89; 194 -> 247; 195 -> 85; 196 -> 171; 197 -> 187; 198 -> 16; 199 -> 128
          200 -> 178; 201 -> 87; 202 -> 109; 203 -> 131; 204 -> 206; 205 -> 95; 206 -> 153; 207 -> 43; 208 -> 168; 209 -> 6
          210 -> 48; 211 -> 106; 212 -> 108; 213 -> 40; 214 -> 248; 215 -> 88; 216 -> 60; 217 -> 36; 218 -> 84; 219 -> 5
          220 -> 167; 221 -> 143; 222 -> 18; 223 -> 14; 224 -> 119; 225 -> 159; 226 -> 77; 227 -> 3; 228 -> 202; 229 -> 240
          230 -> 227; 231 -> 236; 232 -> 35; 233 -> 249; 234 -> 63; 235 -> 132; 236 -> 244; 237 -> 221; 238 -> 207; 239 -> 113
          240 -> 65; 241 -> 57; 242 -> 92; 243 -> 133; 244 -> 115; 245 -> 226; 246 -> 10; 247 -> 130; 248 -> 242; 249 -> 81
          250 -> 235; 251 -> 140; 252 -> 160; 253 -> 80; 254 -> 19
          else -> 44
        }
        // The low byte of seed xor key starts the mask for even positions and the next byte starts
        // the mask for odd positions, each reduced by shift.
        val mixed = seed xor key
        var evenMask = (mixed and 0xff) - shift
        // shift can reach 255, so the difference can be negative, and adding 256 brings it back
        // into 0..255.
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions use two separate rolling masks. After each char its mask is
        // rotated right by 3 within 8 bits and xored with the decoded char. For example, a mask of
        // 0x01 becomes 0x20 before that xor, so every char depends on all earlier chars of the
        // same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interning and caching mean each slot is decoded at most once per process.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * Set by startSession. handleDisconnect dereferences it with !!, so calling handleDisconnect
   * before startSession throws.
   */
  private var connection: Connection? = null
  /**
   * Public and possibly null when the connection has no endpoint. logGuestConnected dereferences
   * it, and reportDisconnection checks it.
   */
  var clientEndpoint: ClientEndpoint? = null
  /**
   * If this is still null at disconnect, handleDisconnect logs an error and reports nothing.
   */
  private var sessionId: String? = null
  /**
   * Null turns notifier calls into no-ops. The notify methods then log an error unless running
   * from sources or in an integration test.
   */
  private var notifier: ConnectionNotifier? = null
  /**
   * Set at construction, not in startSession, so the reported duration also covers any time before
   * startSession ran.
   */
  private var connectionStartMillis = System.currentTimeMillis()


  fun startSession() {
    // The holder is cast to ServerConnectionManager on the next line and again in
    // handleDisconnect, so any other implementation throws ClassCastException.
    val connectionManager = ConnectionLookup.getInstance(clientSession.project).connectionHolder()

    val registration = (connectionManager as ServerConnectionManager).registry().findRegistration(clientSession.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(clientSession.project)
    sessionId = joinLinkManager.currentSessionId
    this.connection = registration.slot().connection()
    this.clientEndpoint = this.connection?.endpoint()
    // The safe cast leaves notifier null when the join link data is not a JoinLinkPayload or when
    // its provider returns null.
    notifier = (joinLinkManager.joinLinkData as? JoinLinkPayload)?.notifierProvider()?.notifier()

    // A missing notifier is only logged, and the session continues without connect or disconnect
    // notifications.
    if (notifier == null && !PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
      LOG.error(decodeString(420274005, -420261518, 420262758))
    }

    // Inside this coroutine reportConnection runs first, including its retries, and
    // logGuestConnected starts only after it returns.
    coroutineScope.launch(Dispatchers.IO) {
      reportConnection(connectionManager)
      logGuestConnected()
    }
  }

  fun handleDisconnect() {
    // Measured on the calling thread before anything is launched, so background retry delays are
    // not counted.
    val connectionDurationMillis = System.currentTimeMillis() - connectionStartMillis
    // A TerminatedState connection gets one reason string, and any other state gets the second
    // one.
    val disconnectReason = when (connection!!.state().value) {
      is TerminatedState -> decodeString(402779514, 402754205, 402751816)
      else -> decodeString(402779517, 402776513, 402751816)
    }
    // The guest count, user and session id are captured now, so the coroutine works with values
    // from the moment of disconnect.
    val currentGuests = clientSession.project.service<GuestCountService>().guestCount()
    val connectionManager = ConnectionLookup.getInstance(clientSession.project).connectionHolder()
    val user = FollowMeManager.getInstance(clientSession.project).getUser(clientSession.clientId)
    // Copying the field to a local lets the null check smart-cast it, so the lambda receives a
    // non-null String.
    val sessionId = this.sessionId
    if (sessionId == null) {
      LOG.error(decodeString(402779516, 402751555, 402751816))
      return
    }

    // Reporting comes before usage logging, the same order used when the session started.
    coroutineScope.launchChildBackground {
      reportDisconnection(connectionManager as ServerConnectionManager, connectionDurationMillis, disconnectReason)
      logGuestDisconnected(connectionDurationMillis, currentGuests, user, sessionId)
    }
  }

  /**
   * Looks up the registration again instead of using the fields set by startSession, and returns
   * after logging an error if the connection has no endpoint.
   */
  private suspend fun reportConnection(connectionManager: ServerConnectionManager) {
    try {
      val registration = connectionManager.registry().findRegistration(clientSession.clientId)

      val connectionOnEndpoint = registration.slot().connection()
      val endpoint = connectionOnEndpoint.endpoint()

      if (endpoint == null) {
        LOG.error(decodeString(1856999335, -1857002206, 1857020831))
        return
      }

      // Moniker and user subject are filled only for a NegotiatedConnection whose peer info is
      // ClientInfo, and are otherwise passed on as null.
      val clientEndpointInfo = (connectionOnEndpoint as? NegotiatedConnection)
        ?.negotiation()?.peerInfo() as? ClientInfo

      val clientMoniker = clientEndpointInfo?.let { ClientMonikers.moniker(it) }
      val userSubject = clientEndpointInfo?.userSubject()

      val clientConnectionManager = connectionManager.clientConnection(endpoint)

      notifyConnected(
        endpoint.transportType(),
        clientConnectionManager.anonymizedInstallId(),
        clientMoniker,
        userSubject
      )
    }
    catch (t: Throwable) {
      // Any failure, including an exhausted retry, is only logged. If t.message is null, "null" is
      // appended to the text.
      LOG.warn(decodeString(1856999332, 1857024243, 1857020831) + t.message, t)
    }
  }

  /**
   * Unlike reportConnection, this uses the connection and endpoint stored by startSession rather
   * than querying the registry again.
   */
  private suspend fun reportDisconnection(
    connectionManager: ServerConnectionManager,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String?,
  ) {
    try {
      val endpoint = clientEndpoint
      if (endpoint == null) {
        LOG.error(decodeString(796289237, 796294995, 796263650))
        return
      }

      val clientEndpointInfo = (connection as? NegotiatedConnection)?.negotiation()?.peerInfo() as? ClientInfo
      val clientMoniker = clientEndpointInfo?.let { ClientMonikers.moniker(it) }
      val userSubject = clientEndpointInfo?.userSubject()

      val clientConnectionManager = connectionManager.clientConnection(endpoint)
      notifyDisconnected(
        endpoint.transportType(),
        clientConnectionManager.anonymizedInstallId(),
        clientConnectionDurationInMillis,
        clientMoniker,
        disconnectReason,
        userSubject
      )
    }
    catch (t: Throwable) {
      LOG.warn(decodeString(796289236, -796267935, 796263650) + t.message, t)
    }
  }

  private fun logGuestConnected() {
    try {
      // Counts the project's GUEST sessions at the moment this runs on the background coroutine.
      val currentGuests = ClientSessionsManager.getProjectSessions(clientSession.project, ClientKind.GUEST).size
      val permissionsState = CwmSharedPermissionManager.getInstance(clientSession.project).getClientPermissionModel(clientSession).toStatisticsData()
      // Both this !! and clientEndpoint!! below throw into the catch when their values are
      // missing, so the event is skipped with only a warning.
      val sessionId = BackendJoinLinkManager.getInstance(clientSession.project).currentSessionId!!

      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        sessionId,
        clientSession.clientId,
        currentGuests,
        permissionsState,
        clientEndpoint!!.transportType(),
        AppMode.isRemoteDevHost()
      )
    }
    catch (t: Throwable) {
      LOG.warn(decodeString(2124150189, 2124146891, 2124126608) + t.message, t)
    }
  }

  private fun logGuestDisconnected(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String
  ) {
    try {
      // Integer division truncates toward zero. For example, 119999 ms gives 119 s and then 1
      // minute, and anything under 60000 ms reports 0.
      val durationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      // The ClientId is rebuilt from the user model's userId instead of taking
      // clientSession.clientId.
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        ClientId(user.userId.clientIdValue),
        currentGuests,
        durationInMinutes
      )
    }
    catch (t: Throwable) {
      LOG.warn(decodeString(-2070054605, -2070058372, -2070080241) + t.message, t)
    }
  }


  /**
   * Returns at once without a notifier. Otherwise the call is wrapped in withExponentialRetry with
   * arguments 2.0 and 3.
   */
  private suspend fun notifyConnected(
    transportType: TransportType,
    anonymizedInstallId: String?,
    clientMoniker: String?,
    userSubject: String?
  ) {
    if (notifier == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decodeString(-494721828, -494710850, -494712605))
      }
      return
    }
    withExponentialRetry(2.0, 3) {
      callNotifyConnected(
        transportType,
        anonymizedInstallId,
        clientMoniker,
        userSubject
      )
    }
  }

  /**
   * Same null handling and retry wrapper as notifyConnected, carrying duration and reason as well.
   */
  private suspend fun notifyDisconnected(
    transportType: TransportType,
    anonymizedInstallId: String?,
    clientConnectionDurationInMillis: Long,
    clientMoniker: String?,
    disconnectReason: String?,
    userSubject: String?
  ) {
    if (notifier == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decodeString(1304152705, 1304165875, 1304143551))
      }
      return
    }
    withExponentialRetry(2.0, 3) {
      callNotifyDisconnected(
        transportType,
        clientConnectionDurationInMillis,
        disconnectReason,
        anonymizedInstallId,
        clientMoniker,
        userSubject
      )
    }
  }

  /**
   * The !! depends on notifyConnected having checked notifier first. The transport type is
   * converted to the join link form here.
   */
  private fun callNotifyConnected(
    transportType: TransportType,
    anonymizedInstallId: String?,
    clientMoniker: String?,
    userSubject: String?
  ) {
    notifier!!.notifyConnected(
      transportType.asJoinLinkTransportType(),
      anonymizedInstallId,
      clientMoniker,
      userSubject
    )
  }

  /**
   * Parameter order differs from notifyDisconnected, with duration and reason before the install
   * id. The four String? arguments would compile even if swapped, so check each one when editing.
   */
  private fun callNotifyDisconnected(
    transportType: TransportType,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String?,
    anonymizedInstallId: String?,
    clientMoniker: String?,
    userSubject: String?
  ) {
    notifier!!.notifyDisconnected(
      transportType.asJoinLinkTransportType(),
      clientConnectionDurationInMillis,
      disconnectReason,
      anonymizedInstallId,
      clientMoniker,
      userSubject
    )
  }
}
