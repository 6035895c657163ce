/*
 * Bundles a provider, a model name and an API key as one comparable value.
 */
package controly

data class AiConfig(val provider: AiProvider, val model: String, val apiKey: String)
