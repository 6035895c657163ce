package controly

import com.anthropic.client.AnthropicClient
import com.anthropic.client.okhttp.AnthropicOkHttpClient
import com.anthropic.errors.AnthropicServiceException
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks Claude, ChatGPT or Gemini and returns a short answer meant to be read aloud.
 */
object AiClient {

    private const val SYSTEM_PROMPT =
        "You are a friendly assistant on a family TV app. Your answer will be read aloud, so keep it short " +
            "(under 80 words), use plain sentences with no lists, markdown or emoji, and keep everything " +
            "suitable for all ages."

    private const val MAX_ANSWER_TOKENS = 600L

    private const val OPENAI_URL = "https://api.openai.com/v1/chat/completions"

    // The Anthropic client, reused while the API key stays the same.
    private var claudeClient: Pair<String, AnthropicClient>? = null

    /**
     * Send the conversation so far and return the reply. Runs on Dispatchers.IO; the
     * Anthropic call blocks. Throws [AiException] carrying a speakable sentence.
     */
    suspend fun ask(
        provider: AiProvider,
        model: String,
        apiKey: String,
        history: List<AiTurn>,
        system: String = SYSTEM_PROMPT,
        maxTokens: Int = MAX_ANSWER_TOKENS.toInt(),
    ): String = withContext(Dispatchers.IO) {
        // A blank model falls back to the provider's default, while a non-blank one is passed
        // through unchecked.
        val useModel = model.ifBlank { provider.defaultModel }
        when (provider) {
            AiProvider.Claude -> askClaude(useModel, apiKey, history, system, maxTokens)
            AiProvider.ChatGpt -> askOpenAi(useModel, apiKey, history, system, maxTokens)
            AiProvider.Gemini -> askGemini(useModel, apiKey, history, system, maxTokens)
        }
    }

    // The last Gemini model that answered, remembered for the API key it answered with.
    private var geminiPick: Pair<String, String>? = null

    private fun askGemini(model: String, apiKey: String, history: List<AiTurn>, system: String, maxTokens: Int): String {
        // A remembered model takes precedence over the model passed in, but only while the API key
        // is unchanged. A new key starts again from the requested model.
        val remembered = geminiPick?.takeIf { it.first == apiKey }?.second
        val picked = remembered ?: model
        var busyMessage = ""
        fun attempt(name: String): String? = try {
            // The pick is recorded only after a call returns text, so a failed model is never
            // remembered.
            geminiCall(name, apiKey, history, system, maxTokens).also { geminiPick = apiKey to name }
        } catch (e: ModelGone) {
            null
        } catch (e: Busy) {
            busyMessage = e.reason
            null
        }

        attempt(picked)?.let { return it }

        // A busy model is not a wrong name: wait a beat and try the same one again.
        if (busyMessage.isNotEmpty()) {
            // This blocks the IO thread for 1.5 seconds. It happens at most once per question, and
            // only after the first attempt answered 500 or 503.
            Thread.sleep(1500)
            attempt(picked)?.let { return it }
        }

        // If the list can't be read, this is empty and the loop is skipped straight to the error.
        // At most four further models are tried, so one question costs at most six generateContent
        // calls.
        val others = listGeminiModels(apiKey).filter { it != picked }
        for (other in others.take(4)) {
            attempt(other)?.let { return it }
        }

        // busyMessage is set by any attempt, including the fallback ones, so one busy reply
        // anywhere yields the "busy" sentence instead of the "no model" one.
        throw AiException(
            if (busyMessage.isNotEmpty()) {
                "Google's Gemini is very busy right now. Try again in a minute."
            } else {
                "No Gemini chat model is available to this key. Check it was made at aistudio.google.com/apikey."
            }
        )
    }

    /** Flash models this key can use for chat, newest first; empty if the list can't be read. */
    private fun listGeminiModels(apiKey: String): List<String> {
        val conn = URL("https://generativelanguage.googleapis.com/v1beta/models?pageSize=200")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("x-goog-api-key", apiKey)
        return try {
            // Returning here still runs the finally block, so the connection is always
            // disconnected.
            if (conn.responseCode != 200) return emptyList()
            val models = JSONObject(conn.inputStream.bufferedReader().readText())
                .optJSONArray("models") ?: return emptyList()
            val names = (0 until models.length())
                .map { models.getJSONObject(it) }
                .filter { m ->
                    val methods = m.optJSONArray("supportedGenerationMethods") ?: return@filter false
                    (0 until methods.length()).any { methods.getString(it) == "generateContent" }
                }
                .map { it.getString("name").removePrefix("models/") }

            // Newest first: plain flash, then flash-lite, then any other flash model.
            fun version(name: String) = Regex("gemini-(\\d+(?:\\.\\d+)?)").find(name)
                ?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0
            // The whole name must match. For example, "gemini-2.5-flash" is kept with version 2.5,
            // but "gemini-2.5-flash-001" falls through to the fallback group. A name with no
            // number sorts as 0.0, after every numbered one.
            val cheap = names.filter { it.matches(Regex("gemini-\\d+(\\.\\d+)?-flash")) }
                .sortedByDescending(::version)
            val lite = names.filter { it.matches(Regex("gemini-\\d+(\\.\\d+)?-flash-lite")) }
                .sortedByDescending(::version)
            val fallback = names.filter { name ->
                name.startsWith("gemini") && name.contains("flash") &&
                    listOf("image", "tts", "live", "exp", "thinking", "audio", "preview")
                        .none { unwanted -> name.contains(unwanted) }
            }
            (cheap + lite + fallback).distinct()
        } catch (e: Exception) {
            emptyList()
        } finally {
            conn.disconnect()
        }
    }

    /** One generateContent call. Throws ModelGone on 404, Busy on 500 or 503, AiException on anything else. */
    private fun geminiCall(model: String, apiKey: String, history: List<AiTurn>, system: String, maxTokens: Int): String {
        val contents = JSONArray()
        history.forEach { turn ->
            contents.put(JSONObject().put("role", if (turn.fromUser) "user" else "model")
                .put("parts", JSONArray().put(JSONObject().put("text", turn.text))))
        }
        val body = JSONObject()
            .put("contents", contents)
            .put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system))))
            .put("generationConfig", JSONObject()
                .put("maxOutputTokens", maxOf(1024, maxTokens))
                // Thinking is switched off.
                .put("thinkingConfig", JSONObject().put("thinkingBudget", 0)))
        val conn = URL("https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent")
            .openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("x-goog-api-key", apiKey)
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = conn.responseCode
            // 404 means the name is unusable, not that the request failed. askGemini catches this
            // and moves on to another model.
            if (status == 404) throw ModelGone()
            if (status == 500 || status == 503) throw Busy("busy")
            if (status != 200) {
                // Pass on Google's own error message when there is one.
                val detail = runCatching {
                    // errorStream may be null or may not hold the expected JSON. Either failure
                    // lands in runCatching and falls back to describe(status).
                    JSONObject(conn.errorStream.bufferedReader().readText())
                        .getJSONObject("error").getString("message")
                }.getOrNull()
                throw AiException(
                    if (detail != null) "Google says: ${detail.take(160)}" else describe(status)
                )
            }
            val json = JSONObject(conn.inputStream.bufferedReader().readText())
            val text = json.optJSONArray("candidates")?.optJSONObject(0)
                ?.optJSONObject("content")?.optJSONArray("parts")
                ?.let { parts -> (0 until parts.length()).joinToString(" ") { parts.getJSONObject(it).optString("text") } }
                ?.trim().orEmpty()

            if (text.isBlank()) {
                // Name the block or finish reason, if Google gave one.
                val why = json.optJSONObject("promptFeedback")?.optString("blockReason")?.takeIf { it.isNotBlank() }
                    ?: json.optJSONArray("candidates")?.optJSONObject(0)?.optString("finishReason")?.takeIf { it.isNotBlank() }
                throw AiException("Gemini sent back no text" + (if (why != null) " ($why)." else "."))
            }
            return text

        } catch (e: ModelGone) {
            throw e
        } catch (e: Busy) {
            throw e
        } catch (e: AiException) {
            throw e
        } catch (e: IOException) {
            throw AiException("Couldn't reach Gemini (${e.javaClass.simpleName}: ${e.message?.take(80)}). Is this PC online?")
        } catch (e: Exception) {
            throw AiException("Gemini's reply was not what was expected (${e.javaClass.simpleName}).")
        } finally {
            conn.disconnect()
        }
    }

    private fun askClaude(model: String, apiKey: String, history: List<AiTurn>, system: String, maxTokens: Int): String {
        val cached = claudeClient?.takeIf { it.first == apiKey }?.second
        // A client is built only when there is no cached one or the key has changed. The new pair
        // replaces the old one.
        val client = cached ?: AnthropicOkHttpClient.builder().apiKey(apiKey).build().also { claudeClient = apiKey to it }
        val params = MessageCreateParams.builder()
            .model(model)
            .maxTokens(maxTokens.toLong())
            .system(system)
            // Low reasoning effort for short spoken answers.
            .outputConfig(OutputConfig.builder().effort(OutputConfig.Effort.LOW).build())
        history.forEach { turn ->
            if (turn.fromUser) params.addUserMessage(turn.text) else params.addAssistantMessage(turn.text)
        }
        return try {
            val message = client.messages().create(params.build())
            // Non-text content blocks contribute an empty string. An answer holding only such
            // blocks becomes blank and is reported as no text.
            message.content().joinToString(" ") { block ->
                block.text().map { textBlock -> textBlock.text() }.orElse("")
            }.trim().ifBlank { throw AiException("Claude sent back no text.") }
        } catch (e: AnthropicServiceException) {
            throw AiException(describe(e.statusCode()))
        } catch (e: AiException) {
            throw e
        } catch (e: Exception) {
            throw AiException("Couldn't reach Claude. Is this PC online?")
        }
    }

    /** OpenAI's chat completions API, called with one POST. */
    private fun askOpenAi(model: String, apiKey: String, history: List<AiTurn>, system: String, maxTokens: Int): String {
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", system))
        history.forEach { turn ->
            messages.put(JSONObject().put("role", if (turn.fromUser) "user" else "assistant").put("content", turn.text))
        }
        val body = JSONObject().put("model", model).put("messages", messages)
        val conn = URL(OPENAI_URL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $apiKey")
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Every non-200 status becomes a spoken sentence. A 404 here means the model name,
            // since OpenAI gets no fallback list.
            if (conn.responseCode != 200) throw AiException(describe(conn.responseCode))
            JSONObject(conn.inputStream.bufferedReader().readText())
                .getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").optString("content").trim()
                .ifBlank { throw AiException("ChatGPT sent back no text.") }
        } catch (e: AiException) {
            throw e
        } catch (e: Exception) {
            throw AiException("Couldn't reach ChatGPT. Is this PC online?")
        } finally {
            conn.disconnect()
        }
    }

    // Every failure is worded to be spoken, not to be read as a stack trace.
    private fun describe(status: Int): String = when {
        status == 401 || status == 403 -> "The API key was rejected. Check it in Settings, Ask AI."
        status == 429 -> "Too many requests just now. Try again in a moment."
        status == 404 -> "That model name isn't available to this key."
        status == 400 -> "The service refused the request. Check the API key and the model name in Settings, Ask AI."
        status in 500..599 -> "The service is busy. Try again in a moment."
        else -> "The service replied with an error ($status)."
    }

    /** Google answered 500 or 503: the model is busy, not missing. */
    private class Busy(val reason: String) : Exception()

    /** A Google model this key cannot use. */
    private class ModelGone : Exception()
}
