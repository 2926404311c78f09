// Stands in for the upload API and its storage server (tus and multipart part URLs), over HTTPS on 127.0.0.1.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Fakes the upload API and its storage endpoints on one in-memory MockWebServer. Every request is
 * answered under a lock on the instance, so tests can set the public switches between calls and
 * then read the uploads and the request log.
 */
class UploadStubServer(port: Int = 0) {
    class Upload(val id: String, val userId: String, val bytes: Long, var state: String, val transport: String, val storageApiKey: String?, val chunkSize: Long) {
        val parts = sortedMapOf<Long, ByteArray>()
        val offset get() = parts.values.sumOf { it.size.toLong() }
        val received get() = parts.values.fold(byteArrayOf()) { all, part -> all + part }
    }
    val uploads = mutableMapOf<String, Upload>()
    val requests = mutableListOf<String>()
    var state = "pending"; var transport = "tus"; var chunkSize = 1000L; var storageApiKey: String? = null
    var reject = 0; var interruptAt = -1L; var cancelled = false; var expireOnGrant = false; var refreshes = 0
    private val tokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val server = MockWebServer()
    val url: String

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = synchronized(this@UploadStubServer) { answer(request) } }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "https://127.0.0.1:${server.port}/"
    }

    fun close() = server.shutdown()

    fun signIn(userId: String): String {
        val access = UUID.randomUUID().toString(); val refresh = UUID.randomUUID().toString()
        tokens[access] = userId; refreshTokens[refresh] = userId
        return """{"accessToken":"$access","refreshToken":"$refresh","user":{"id":"$userId"}}"""
    }

    private fun data(value: String) = MockResponse().setBody("""{"data":$value}""")
    private fun error(status: Int, code: String, message: String) = MockResponse().setResponseCode(status).setBody("""{"code":"$code","message":"$message"}""")
    private fun grant(upload: Upload) = upload.run { data("""{"id":"$id","state":"$state","uploadUrl":"${if (storageApiKey == null) "files/$id" else "files"}","transport":"$transport","storageApiKey":${storageApiKey?.let { "\"$it\"" }},"bucket":"originals","objectName":"$userId/$id","chunkSize":$chunkSize}""") }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.trim('/').split('/')
        val method = request.method!!
        requests += "$method ${path.joinToString("/")}"
        fun field(name: String) = Json.parseToJsonElement(request.body.clone().readUtf8()).jsonObject.getValue(name).jsonPrimitive.content
        if (path[0] == "parts") uploads.values.single { it.id == path[1] }.run { parts[(path[2].toLong() - 1) * chunkSize] = request.body.readByteArray(); return MockResponse() }
        if (path[0] == "auth") {
            val userId = refreshTokens.remove(field("refreshToken")) ?: return error(401, "invalid_refresh", "Sign in again.")
            refreshes++
            return data(signIn(userId))
        }
        val userId = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")] ?: return error(401, "unauthorized", "The access token expired.")
        if (path[0] == "files") {
            if (reject > 0) return error(reject, "upload_rejected", "Not allowed.")
            if (path.size == 1) {
                val objectName = request.getHeader("Upload-Metadata")!!.split(",").map { it.split(" ") }.single { it[0] == "objectName" }[1]
                val upload = uploads.values.single { "${it.userId}/${it.id}" == String(Base64.getDecoder().decode(objectName)) }
                // Creation here ignores Upload-Length and never sends a Tus-Resumable header,
                // which the tus protocol requires on its responses.
                return MockResponse().setResponseCode(201).setHeader("Location", "/files/${upload.id}")
            }
            val upload = uploads.values.single { it.id == path[1] }
            // The HEAD reply carries only Upload-Offset, while tus also expects Upload-Length when
            // it is known and Cache-Control: no-store.
            if (method == "HEAD") return MockResponse().setHeader("Upload-Offset", upload.offset)
            val offset = request.getHeader("Upload-Offset")!!.toLong()
            if (offset != upload.offset) return MockResponse().setResponseCode(409)
            // Any Content-Type is accepted here, while tus servers answer 415 unless a PATCH is
            // sent as application/offset+octet-stream.
            upload.parts[offset] = request.body.readByteArray()
            if (offset == interruptAt) { interruptAt = -1; return MockResponse().setResponseCode(500) }
            return MockResponse().setResponseCode(204).setHeader("Upload-Offset", upload.offset)
        }
        if (path.size == 1) {
            if (cancelled) return error(409, "upload_cancelled", "The upload was cancelled.")
            if (expireOnGrant) { expireOnGrant = false; tokens.values.remove(userId) }
            return grant(uploads.getOrPut(field("idempotencyKey")) { Upload(UUID.randomUUID().toString(), userId, field("bytes").toLong(), state, transport, storageApiKey, chunkSize) })
        }
        val upload = uploads.values.single { it.id == path[1] }
        when (path[2]) {
            "parts" -> {
                val start = (path[3].toLong() - 1) * upload.chunkSize
                return data("""{"url":"${url}parts/${upload.id}/${path[3]}","bytes":${minOf(upload.chunkSize, upload.bytes - start)}}""")
            }
            "complete" -> if (upload.offset != upload.bytes) return error(400, "incomplete", "Bytes are missing.")
        }
        upload.state = "processing"
        return grant(upload)
    }

    companion object {
        private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        init {
            val store = File.createTempFile("upload-stub", ".p12")
            store.outputStream().use { KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("upload-stub", certificate.certificate) }.store(it, "upload-stub".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "upload-stub")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}

fun main(args: Array<String>) {
    val stub = UploadStubServer(args.firstOrNull()?.toInt() ?: 0)
    println("${stub.url} trusted by ${System.getProperty("javax.net.ssl.trustStore")}; session: ${stub.signIn("user-1")}")
}
