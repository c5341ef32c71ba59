/*
 * Builds a ChatML prompt: a system block, one block per message cut to 1,200 characters, then an
 * open assistant turn; model tweaks depend on case-sensitive file name substrings.
 */
package pl.priviza.core

/** Buduje prompt ChatML rozumiany przez rodzinę modeli Qwen3.5/Bielik. */
object LlamaChatFormat {
    fun format(fileName: String, messages: List<Message>, system: String): String = buildString {
        val bielik = fileName.contains("bielik")
        val qwen = fileName.contains("qwen3.5")
        val systemText = if (bielik || qwen) system.replace("/no_think", "") else system
        append("<|im_start|>system\n$systemText<|im_end|>\n")
        messages.forEach { message ->
            append(
                "<|im_start|>${message.role}\n${message.text.take(1_200)}" +
                    "<|im_end|>\n"
            )
        }
        append("<|im_start|>assistant\n")
        // An empty think block is added for qwen3.5 names and for any name lacking "instruct";
        // "bielik-instruct" gets none.
        if (qwen || !fileName.contains("instruct")) append("<think>\n\n</think>\n\n")
    }
}
