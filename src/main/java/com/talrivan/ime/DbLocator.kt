/*
 * Finds the dictionary database file and fills app-internal storage with it. resolve checks the
 * internal files directory, then the external one, and picks the first file that exists and is at
 * least MIN_DB_BYTES long; if neither qualifies it falls back to the internal path.
 * ensureFromAssets extracts the DB and an optional .midx from the APK when the internal DB is
 * missing or too small. ensureInstalled syncs both files from external storage when they differ.
 * Every copy writes a .tmp sibling first and then renames it over the target.
 */
package com.talrivan.ime

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 词库文件定位。
 *
 * 路径优先级（命中即用）：
 *  1. <filesDir>/ciku.db                 —— 自带（由 ensureFromAssets 从 assets 拷贝）
 *  2. <externalFilesDir>/ciku.db         —— 备用位置
 *
 * 都不满足最小体积时，回退到第一个候选路径。
 */
object DbLocator {

    private const val DB_NAME = "ciku.db"
    private const val MIDX_NAME = "ciku.midx"
    /**
     * Files below this size count as absent or incomplete: a 999,999-byte DB is skipped by resolve
     * and extracted again by ensureFromAssets.
     */
    private const val MIN_DB_BYTES = 1_000_000L

    fun candidates(ctx: Context): List<File> = buildList {
        add(File(ctx.filesDir, DB_NAME))
        // getExternalFilesDir may return null, leaving only the internal path, so the first()
        // fallback in resolve always has an element.
        ctx.getExternalFilesDir(null)?.let { add(File(it, DB_NAME)) }
    }

    fun resolve(ctx: Context): File =
        candidates(ctx).firstOrNull { it.exists() && it.length() >= MIN_DB_BYTES }
            ?: candidates(ctx).first()

    /**
     * 若 filesDir 缺词库，从 APK assets 拷贝出来（DB + 可选 .midx）。
     * 返回是否执行了拷贝。
     */
    fun ensureFromAssets(ctx: Context): Boolean {
        val dst = File(ctx.filesDir, DB_NAME)
        // An internal DB of adequate size is never replaced from assets, even if the bundled asset
        // is different.
        if (dst.exists() && dst.length() >= MIN_DB_BYTES) return false

        return try {
            // 词库 DB：256 KB 缓冲流式拷贝，写临时文件后改名；改名失败则复制
            ctx.assets.open(DB_NAME).use { input ->
                val tmp = File(ctx.filesDir, "$DB_NAME.tmp")
                tmp.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                    }
                }
                if (dst.exists()) dst.delete()
                // If rename fails, the bytes are copied instead and the temp file is removed.
                if (!tmp.renameTo(dst)) { tmp.copyTo(dst, overwrite = true); tmp.delete() }
            }
            // .midx（可选）：assets 没带就跳过
            try {
                // Any failure here, including an asset with no .midx, is caught by the inner try,
                // so a successful DB extraction still returns true.
                ctx.assets.open(MIDX_NAME).use { input ->
                    val mDst = File(ctx.filesDir, MIDX_NAME)
                    val tmp = File(ctx.filesDir, "$MIDX_NAME.tmp")
                    tmp.outputStream().use { out -> input.copyTo(out) }
                    if (mDst.exists()) mDst.delete()
                    tmp.renameTo(mDst)
                    mDst.setLastModified(dst.lastModified())   // 修改时间与 db 对齐
                }
            } catch (_: Throwable) { /* assets 里没带 midx 或拷贝失败时跳过 */ }
            Log.i("TalrivanE", "词库已从 APK assets 释放到 filesDir (${dst.length()} bytes)")
            true
        } catch (t: Throwable) {
            Log.e("TalrivanE", "assets 释放词库失败: ${t.message}")
            false
        }
    }

    /**
     * 若 externalFilesDir 中的 ciku.db / ciku.midx 与 filesDir 中的不同
     * （filesDir 缺失、大小不同或修改时间更早），则覆盖到 filesDir。返回是否执行了拷贝。
     */
    fun ensureInstalled(ctx: Context): Boolean {
        val external = ctx.getExternalFilesDir(null) ?: return false
        val internal = ctx.filesDir
        var installed = false
        // DB 与 .midx 各自判断是否需要同步
        listOf(DB_NAME, MIDX_NAME).forEach { name ->
            val src = File(external, name)
            val dst = File(internal, name)
            // A missing or empty external file never replaces the internal one.
            if (!src.exists() || src.length() <= 0L) return@forEach
            // For example, equal sizes with an external mtime of 200 against an internal 100
            // triggers a copy; an internal mtime of 300 does not.
            val needCopy = !dst.exists() ||
                dst.length() != src.length() ||
                dst.lastModified() < src.lastModified()
            if (!needCopy) return@forEach
            try {
                copy(src, dst)
                // Matching the mtime to the source makes the next call see equal length and time
                // and skip the copy.
                dst.setLastModified(src.lastModified())
                installed = true
            } catch (_: Throwable) {
                // 任一文件拷贝失败就跳过该文件
            }
        }
        return installed
    }

    /**
     * Exceptions from reading or writing propagate to the per-file catch in ensureInstalled.
     */
    private fun copy(src: File, dst: File) {
        val tmp = File(dst.parentFile, "${dst.name}.tmp")
        src.inputStream().use { input ->
            tmp.outputStream().use { out ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                }
            }
        }
        if (dst.exists()) dst.delete()
        tmp.renameTo(dst)
    }
}
