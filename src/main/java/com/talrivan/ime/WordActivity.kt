/*
 * An Android screen, built entirely in code, for searching the input method's dictionary and
 * editing its block list, pin list and user-added words through the Engine object. onCreate builds
 * a search box, a status line, a result list and a row of action buttons, loads the Engine from
 * the located database file if it is not yet loaded, then calls reload. reload fills rows and the
 * three name snapshots, which drive both the tags in each list item and the status text. Each
 * action works on the row last tapped, reports with a toast and, once past its checks, calls
 * reload, which clears the selection.
 */
package com.talrivan.ime

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class WordActivity : Activity() {

    private lateinit var search: EditText
    private lateinit var status: TextView
    private lateinit var list: ListView
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * rows holds exactly the rows shown, in list order, so a tapped list position indexes straight
     * into it; the three lists below are snapshots refreshed only by reload.
     */
    private var rows: List<Engine.Row> = emptyList()
    private var black: List<String> = emptyList()
    private var white: List<String> = emptyList()
    private var mine: List<String> = emptyList()
    /**
     * -1 means nothing is selected, and current() then yields null through getOrNull.
     */
    private var selected: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "灵犀词库管理"

        search = EditText(this).apply {
            hint = "搜词或拼音（前缀匹配）"
            setSingleLine()
        }
        val btnSearch = Button(this).apply {
            text = "搜索"
            setOnClickListener { reload() }
        }
        status = TextView(this).apply {
            textSize = 13f
            setPadding(8, 6, 8, 6)
        }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        list = ListView(this).apply {
            this.adapter = this@WordActivity.adapter
            setOnItemClickListener { _, _, pos, _ ->
                selected = pos
                status.text = buildStatus(rows.getOrNull(pos))
            }
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(makeButton("屏蔽") { mark(black = true) })
            addView(makeButton("置顶") { mark(black = false) })
            addView(makeButton("解除") { unmark() })
            addView(makeButton("加入") { addWord() })
            addView(makeButton("删除") { deleteWord() })
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(search, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(btnSearch, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(status, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })

        // The Engine is loaded only when it is not already loaded and the resolved file exists;
        // reload runs either way.
        if (!Engine.loaded) {
            DbLocator.resolve(this).takeIf { it.exists() }?.let { Engine.load(it.absolutePath) }
        }
        reload()
    }

    private fun makeButton(label: String, action: () -> Unit): Button =
        Button(this).apply {
            text = label
            setOnClickListener { action() }
        }

    private fun reload() {
        val q = search.text.toString().trim()
        rows = Engine.dictRows(q, 100, 0)
        black = Engine.nameList(true)
        white = Engine.nameList(false)
        mine = Engine.userRows().map { it.value }

        adapter.clear()
        for (r in rows) {
            // A row can carry several tags; a word that is both pinned and user-added shows "[顶]
            // [自] " before its text.
            val tag = buildString {
                if (black.contains(r.value)) append("[禁] ")
                if (white.contains(r.value)) append("[顶] ")
                if (mine.contains(r.value)) append("[自] ")
            }
            adapter.add("$tag${r.value}   ${r.key}   w=${r.weight}")
        }
        adapter.notifyDataSetChanged()
        // The old position no longer matches the rebuilt list, so the selection is cleared.
        selected = -1
        status.text = "「${if (q.isEmpty()) "全库" else q}」共 ${Engine.dictCount(q)} 条 · " +
            "屏蔽 ${black.size} · 置顶 ${white.size} · 自加 ${mine.size}"
    }

    private fun buildStatus(r: Engine.Row?): String {
        if (r == null) return "未选中"
        val tags = buildList {
            if (black.contains(r.value)) add("已屏蔽")
            if (white.contains(r.value)) add("已置顶")
            if (mine.contains(r.value)) add("自加词")
        }.joinToString(" / ").ifEmpty { "普通词" }
        return "「${r.value}」${r.key} w=${r.weight} · $tags"
    }

    private fun current(): Engine.Row? = rows.getOrNull(selected)

    private fun mark(black: Boolean) {
        val r = current() ?: return toast("先在列表里选一个词")
        // The word is removed from the opposite list before being added, so it moves between
        // lists; ok reflects only the nameAdd result, the last expression in each branch.
        val ok = if (black) { Engine.nameRemove(false, r.value); Engine.nameAdd(true, r.value) }
                 else { Engine.nameRemove(true, r.value); Engine.nameAdd(false, r.value) }
        toast(if (ok) "${if (black) "已屏蔽「" else "已置顶「"}${r.value}」" else "操作失败")
        reload()
    }

    private fun unmark() {
        val r = current() ?: return toast("先在列表里选一个词")
        // The non-short-circuit or makes both removals run even when the first succeeds.
        val removed = Engine.nameRemove(true, r.value) or Engine.nameRemove(false, r.value)
        toast(if (removed) "已解除「${r.value}」" else "本来就不在名单里")
        reload()
    }

    private fun addWord() {
        val r = current()
        // With no row selected, the trimmed search text becomes the phrase to add.
        val phrase = r?.value ?: search.text.toString().trim()
        if (phrase.isEmpty()) return toast("先输入一个中文词")
        val py = Engine.pinyinFor(phrase) ?: return toast("拼音算不出来（含非汉字？）")
        val ok = Engine.userAdd(py, phrase)
        toast(if (ok) "已加入「$phrase」($py)" else "加入失败")
        reload()
    }

    private fun deleteWord() {
        val r = current() ?: return toast("先在列表里选一个词")
        // Pinyin is computed only when the row's key is empty; if that also fails, py is empty and
        // the delete stops.
        val py = r.key.ifEmpty { Engine.pinyinFor(r.value) ?: "" }
        if (py.isEmpty()) return toast("拿不到拼音，删不了")

        // 主库和自加词库各删一次，提示以主库结果为准
        val base = Engine.mainDelete(py, r.value)
        // The user-list result is ignored, so the toast depends on the main-dictionary delete
        // alone.
        Engine.userRemove(py, r.value)

        toast(if (base) "已删除「${r.value}」（只读安装下等价于屏蔽，可点「加入」恢复）"
              else "删除失败")
        reload()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
