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
import com.jetbrains.codeWithMe.model.p
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import kotlinx.coroutines.flow.first
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.writeText

internal class CodeWithMeStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val key = 82246742513700L
    try {
      if (!CodeWithMeAvailabilityService.isAvailable()) return
      if (started.getAndSet(true)) return
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      val portArgs = p.a(decrypt(1881247710 - (-17381).toChar().code, -1881247710 - -(-2406).toChar().code, key.toInt()))
      val portGetter = p.d(1868266500608958715L, key)
      val portText = try {
        portGetter.invoke(null, *portArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      val port: Int? = portText?.toIntOrNull()

      val lobbyArgs = p.a(decrypt(1881247710 - (-17380).toChar().code, -1881116640 + -(-3144).toChar().code, key.toInt()))
      val lobbyGetter = p.d(1868266500608958715L, key)
      val lobby: String? = try {
        lobbyGetter.invoke(null, *lobbyArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }

      val pathArgs = p.a(decrypt(1881247710 - (-17379).toChar().code, 1881247710 - (-17889).toChar().code, key.toInt()))
      val pathGetter = p.d(1868266500608958715L, key)
      val pathText = try {
        pathGetter.invoke(null, *pathArgs) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      val lobbyPath: Path? = pathText?.let { Path.of(it).toAbsolutePath() }

      // A port and a lobby file must not be requested together
      check(port == null || lobbyPath == null) {
        decrypt(1881247710 - (-17378).toChar().code, 1881247710 - (-15193).toChar().code, key.toInt())
      }

      if (port != null) {
        logger.info(decrypt(1881247710 - (-17385).toChar().code, 1881247710 - (-44).toChar().code, key.toInt()) + port +
                    decrypt(1881247710 - (-17384).toChar().code, 1881247710 - (-11064).toChar().code, key.toInt()) + lobby)
        JoinLinkFlags.getInstance(project).configure(
          lobby ?: decrypt(1881247710 - (-17383).toChar().code, 1881247710 - (-21280).toChar().code, key.toInt()), port)
      }

      if (lobbyPath == null) return

      logger.info(decrypt(1881247710 - (-17382).toChar().code, 1881247710 - (-22473).toChar().code, key.toInt()) + lobbyPath)

      if (lobbyPath.exists()) {
        logger.info(lobbyPath.toString() + decrypt(1881247710 - (-17389).toChar().code, 1881247710 - (-21115).toChar().code, key.toInt()))
        val deleteMonitor = Files.createTempFile(lobbyPath.parent, "",
                                                 decrypt(1881247710 - (-17388).toChar().code, -1881116640 + -(-57).toChar().code,
                                                         key.toInt())).toAbsolutePath()
        Files.move(lobbyPath, deleteMonitor)
        logger.info(decrypt(1881247710 - (-17393).toChar().code, 1881116640 + (-201).toChar().code, key.toInt()) + lobbyPath +
                    decrypt(1881247710 - (-17392).toChar().code, 1881247710 - (-15002).toChar().code, key.toInt()) + deleteMonitor)
        Files.delete(deleteMonitor)
        logger.info(decrypt(1881247710 - (-17391).toChar().code, -1881247710 - -(-21363).toChar().code, key.toInt()) + deleteMonitor)
      }

      val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                     ?: throw RuntimeException(
                       decrypt(1881247710 - (-17390).toChar().code, 1881247710 - (-9344).toChar().code, key.toInt()) +
                       CodeWithMeSystemSettings::class.java.name +
                       decrypt(1881247710 - (-17397).toChar().code, -1881247710 - -(-20063).toChar().code, key.toInt()) +
                       CodeWithMeSystemSettings::class.java.classLoader +
                       decrypt(1881247710 - (-17396).toChar().code, -1881247710 - -(-5676).toChar().code, key.toInt()) +
                       ClientId.currentOrNull + ')')

      when (val config = settings.currentConfig.first { it != LobbyServerConfiguration.Loading }) {
        LobbyServerConfiguration.Disabled -> error(
          decrypt(1881247710 - (-17395).toChar().code, 1881116640 + (-3196).toChar().code, key.toInt()))
        is LobbyServerConfiguration.Enterprise -> error(
          decrypt(1881247710 - (-17394).toChar().code, 1881247710 - (-23821).toChar().code, key.toInt()))
        is LobbyServerConfiguration.Public -> {
          if (config.url.isEditable && (config.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL)) {
            logger.error(decrypt(1881247710 - (-17401).toChar().code, 1881247710 - (-3312).toChar().code, key.toInt()))
            val settings1 =
              ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
              ?: throw RuntimeException(
                decrypt(1881247710 - (-17400).toChar().code, -1881247710 - -(-15510).toChar().code, key.toInt()) +
                CodeWithMeSystemSettings::class.java.name +
                decrypt(1881247710 - (-17399).toChar().code, 1881247710 - (-4190).toChar().code, key.toInt()) +
                CodeWithMeSystemSettings::class.java.classLoader +
                decrypt(1881247710 - (-17398).toChar().code, 1881247710 - (-17476).toChar().code, key.toInt()) +
                ClientId.currentOrNull + ')')
            settings1.setLobbyUrlToPropertiesComponent(
              URL(decrypt(1881247710 - (-17405).toChar().code, -1881247710 - -(-84).toChar().code, key.toInt())))
          }
          logger.info(decrypt(1881247710 - (-17403).toChar().code, 1881247710 - (-10039).toChar().code, key.toInt()) +
                      config.url.serverURL)
          val endpoint: URI = (JoinLinkFlags.getInstance(project).requestLobbyUri()).toCompletableFuture().get(1, TimeUnit.MINUTES)
          logger.info(decrypt(1881247710 - (-17402).toChar().code, 1881247710 - (-14502).toChar().code, key.toInt()) + endpoint +
                      decrypt(1881247710 - (-17409).toChar().code, 1881247710 - (-17272).toChar().code, key.toInt()) + lobbyPath)
          lobbyPath.writeText(endpoint.toString())
          logger.info(decrypt(1881247710 - (-17407).toChar().code, 1881247710 - (-23437).toChar().code, key.toInt()) + endpoint +
                      decrypt(1881247710 - (-17406).toChar().code, -1881247710 - -(-737).toChar().code, key.toInt()) + lobbyPath)
        }
        LobbyServerConfiguration.Loading -> error(
          decrypt(1881247710 - (-17404).toChar().code, 1881247710 - (-17886).toChar().code, key.toInt()))
      }
    }
    catch (t: Throwable) {
      Logger.getInstance(this.javaClass).error(
        decrypt(1881247710 - (-17413).toChar().code, -1881247710 - -(-10143).toChar().code, key.toInt()) + t.message, t)
    }
  }

  companion object {
    private val table: Array<String?> = decodeTable()
    private val cache = arrayOfNulls<String>(38)

    @JvmField
    val LOBBY: String = decrypt(1293478936, -1293459646, 81903732860892L.toInt())

    @JvmField
    val PORT: String = decrypt(1293478943, -1293456011, 81903732860892L.toInt())

    private val PATH: String = decrypt(1293478942, 1293480605, 81903732860892L.toInt())

    private val logger = Logger.getInstance(CodeWithMeStartupActivity::class.java)
    private val started = AtomicBoolean(false)

    // Builds the encoded string table from two segments, each made of length-prefixed chunks
    private fun decodeTable(): Array<String?> {
      val strings = arrayOfNulls<String>(38)
      val count = decodeSegment("", 43, 116, strings, 0)
      decodeSegment("", 28, 37, strings, count)
      return strings
    }

    private fun decodeSegment(data: String, firstLength: Int, segmentKey: Int, strings: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        val chars = data.substring(pos, pos + length).toCharArray()
        for (index in chars.indices) {
          val mask = when (index % 7) {
            0 -> 66
            1 -> 85
            2 -> 67
            3 -> 14
            4 -> 122
            5 -> 125
            else -> 95
          }
          chars[index] = (chars[index].code xor (segmentKey xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        pos += length
        if (pos >= data.length) return count
        // the character after a chunk gives the length of the next one
        length = data[pos].code
      }
    }

    // Decodes one table entry on first use and caches it
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      val index = (id xor key xor 0xffffcbe7.toInt()) and 0xffff
      if (cache[index] == null) {
        val chars = table[index]!!.toCharArray()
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
        val mixed = salt xor key
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
          }
        }
        cache[index] = String(chars).intern()
      }
      return cache[index]!!
    }
  }
}
