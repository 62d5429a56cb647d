/*
 * Builds the input method's settings and about screen in code. onCreate stacks rounded cards in a
 * vertical column inside a ScrollView, and wires each card's controls to LayoutPref, Engine,
 * Translator or OpenApiServer. Each setting changed here is broadcast as
 * PrisirImeService.ACTION_LAYOUT_CHANGED, limited to this package. The same action coming from
 * elsewhere runs refreshLayoutLabel, so the buttons and the spinner match prefs that the keyboard
 * changed. A second receiver collects key self-test results. Both receivers are registered as not
 * exported in onCreate and unregistered in onDestroy. The engine loads on a background thread,
 * which reports its status through runOnUiThread.
 */
package com.talrivan.ime

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * 设置与关于页：引擎状态与试打、键盘/翻译/个人词库/开放 API 设置、诊断与说明。
 *
 * 引擎载入在后台线程进行。
 */
class AboutActivity : Activity() {

    /**
     * Kept as a field so refreshLayoutLabel can reach the button after onCreate. It stays null
     * until onCreate assigns it, and refreshLayoutLabel treats that null as "views not built yet".
     */
    private var layoutBtn: Button? = null
    private var tradBtn: Button? = null
    private var langSpinner: Spinner? = null
    /**
     * Holds the self-test receiver, which is created as a local in onCreate, so that onDestroy can
     * unregister it.
     */
    private var selfTestResult: BroadcastReceiver? = null
    /**
     * Lazy, so the colour is read only when a view first needs it, after the Activity's context is
     * attached.
     */
    private val accent: Int by lazy { ContextCompat.getColor(this, R.color.kb_accent) }
    private val textSecondary: Int by lazy { ContextCompat.getColor(this, R.color.text_secondary) }

    // 键盘或主界面任一处切换布局/简繁/翻译语言后，这里刷新控件，保持一致
    private val layoutChanged = object : BroadcastReceiver() {
        // Registered without a handler, so this runs on the main thread and may touch views
        // directly.
        override fun onReceive(c: Context?, i: Intent?) { refreshLayoutLabel() }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating. At
     * density 2.75, 16dp gives 44.0 + 0.5 = 44.5, which becomes 44. 1dp gives 2.75 + 0.5 = 3.25,
     * which becomes 3.
     */
    private fun dp(v: Float): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Wraps one child in a vertical LinearLayout with a 16dp corner radius, a 1dp stroke and
     * 16/14dp padding. It sets no margin of its own, so the cards built directly in onCreate sit
     * flush, while infoCard adds spacing.
     */
    private fun card(child: View): LinearLayout {
        val bg = GradientDrawable().apply {
            cornerRadius = dp(16f).toFloat()
            setColor(ContextCompat.getColor(this@AboutActivity, R.color.card_bg))
            setStroke(dp(1f), ContextCompat.getColor(this@AboutActivity, R.color.card_stroke))
        }
        val w = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = bg
            setPadding(dp(16f), dp(14f), dp(16f), dp(14f))
        }
        // The child fills the card's width and keeps its own height.
        w.addView(child, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return w
    }

    private fun sectionTitle(text: String) = TextView(this).apply {
        this.text = text
        textSize = 13f
        setTextColor(textSecondary)
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(8f), 0, dp(6f))
    }

    /**
     * A null colour falls back to text_primary, which is read on each call rather than cached like
     * textSecondary.
     */
    private fun bodyText(text: String, size: Float = 15f, color: Int? = null) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color ?: ContextCompat.getColor(this@AboutActivity, R.color.text_primary))
        setPadding(0, dp(4f), 0, dp(4f))
        gravity = Gravity.START
    }

    /** 正文中的 URL 渲染为可点击链接，保留换行与缩进。 */
    private fun linkifiedBody(body: String): TextView = TextView(this).apply {
        text = android.text.SpannableString(body).also { sp ->
            Regex("""https://\S+""").findAll(body).forEach { m ->
                val url = m.value.trimEnd('.', ',', ')', '；', '。')
                sp.setSpan(
                    object : android.text.style.ClickableSpan() {
                        override fun onClick(widget: View) = openUrl(url)
                    },
                    m.range.first,
                    m.range.first + url.length,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        textSize = 14f
        setTextColor(ContextCompat.getColor(this@AboutActivity, R.color.text_primary))
        setPadding(0, dp(4f), 0, dp(6f))
        gravity = Gravity.START
        // LinkMovementMethod is what delivers taps to the ClickableSpans. Without it the links
        // would be coloured but inert.
        movementMethod = android.text.method.LinkMovementMethod.getInstance()
        setLinkTextColor(accent)
    }

    /** 信息卡片（正文可点链接，可选操作按钮）。 */
    private fun infoCard(
        title: String,
        body: String,
        actionLabel: String? = null,
        actionUrl: String? = null,
    ): LinearLayout {
        // The optional button is added only when both the label and the URL are given. A label
        // alone or a URL alone shows no button.
        val inner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(sectionTitle(title))
            addView(linkifiedBody(body))
            if (actionLabel != null && actionUrl != null) {
                val btn = pillButton(actionLabel)
                btn.setOnClickListener { openUrl(actionUrl) }
                addView(btn)
            }
        }
        // Unlike the plain cards in onCreate, info cards get a 10dp top margin.
        return card(inner).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10f) }
        }
    }

    /**
     * runCatching swallows any failure from startActivity, such as ActivityNotFoundException when
     * no app can view the URI. In that case the tap simply does nothing.
     */
    private fun openUrl(url: String) {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))
        }
    }

    /** 药丸按钮。 */
    private fun pillButton(text: String, primary: Boolean = false) = Button(this).apply {
        this.text = text
        textSize = 15f
        isAllCaps = false
        setPadding(dp(16f), 0, dp(16f), 0)
        val bg = GradientDrawable().apply {
            cornerRadius = dp(12f).toFloat()
            // A primary button has an accent fill and white text. Any other button has a white
            // fill, a card_stroke border and primary text colour.
            if (primary) setColor(accent) else {
                setColor(Color.WHITE)
                setStroke(dp(1f), ContextCompat.getColor(this@AboutActivity, R.color.card_stroke))
            }
        }
        background = bg
        setTextColor(if (primary) Color.WHITE else ContextCompat.getColor(this@AboutActivity, R.color.text_primary))
        stateListAnimator = null // 无按压缩放/阴影动画
    }

    /** 圆角输入框。 */
    private fun inputField(hint: String, size: Float = 16f) = EditText(this).apply {
        this.hint = hint
        textSize = size
        setTextColor(ContextCompat.getColor(this@AboutActivity, R.color.text_primary))
        setHintTextColor(textSecondary)
        setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
        background = GradientDrawable().apply {
            cornerRadius = dp(10f).toFloat()
            setColor(ContextCompat.getColor(this@AboutActivity, R.color.page_bg))
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // Runs before super.onCreate and before the Translator.stats calls below. runCatching lets
        // the screen still build if init fails.
        runCatching { Translator.init(this) }
        super.onCreate(savedInstanceState)
        // Registered before any view exists. A broadcast arriving this early reaches
        // refreshLayoutLabel, whose null check on layoutBtn makes it return.
        ContextCompat.registerReceiver(this, layoutChanged, IntentFilter(PrisirImeService.ACTION_LAYOUT_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        // Resolved on the main thread, but read only by the background loader thread at the end of
        // onCreate.
        val dbFile = DbLocator.resolve(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(this@AboutActivity, R.color.page_bg))
            setPadding(dp(16f), dp(20f), dp(16f), dp(24f))
        }

        // ── 标题 ──
        root.addView(TextView(this).apply {
            text = "灵犀拼音"
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ContextCompat.getColor(this@AboutActivity, R.color.text_primary))
        })
        root.addView(TextView(this).apply {
            text = "输入法设置 · 与 Windows / Linux 同源引擎"
            textSize = 13f
            setTextColor(textSecondary)
            setPadding(0, dp(2f), 0, dp(12f))
        })

        // ── 引擎状态 + 试打 ──
        val engineTv = TextView(this).apply {
            text = "引擎状态：加载中…"
            textSize = 14f
            setPadding(0, dp(4f), 0, dp(4f))
        }
        // A plain EditText with no listener. It exists so that focusing it brings up the keyboard
        // for trial typing.
        val probe = inputField("在这里试打拼音（焦点在这里时键盘会弹出）", 17f)
        root.addView(card(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(engineTv); addView(probe)
        }))

        // ── 键盘：布局 + 简繁 ──
        val btn = pillButton(layoutLabel(this)).apply {
            setOnClickListener {
                LayoutPref.next(this@AboutActivity)
                text = layoutLabel(this@AboutActivity)
                sendBroadcast(Intent(PrisirImeService.ACTION_LAYOUT_CHANGED).setPackage(packageName))
            }
        }
        layoutBtn = btn
        val trad = pillButton(tradLabel(this)).apply {
            setOnClickListener {
                // nextScriptMode's return value is pushed into Engine directly here, as well as
                // being announced by the broadcast.
                val m = LayoutPref.nextScriptMode(this@AboutActivity)
                Engine.setScript(m)
                text = tradLabel(this@AboutActivity)
                sendBroadcast(Intent(PrisirImeService.ACTION_LAYOUT_CHANGED).setPackage(packageName))
            }
        }
        tradBtn = trad
        root.addView(card(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(sectionTitle("键盘与文字"))
            addView(btn); addView(trad)
        }))

        // ── 翻译 ──
        val langs = LayoutPref.TRANSLATE_LANGS
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@AboutActivity, android.R.layout.simple_spinner_dropdown_item,
                langs.map { it.second }.toTypedArray())
            val cur = langs.indexOfFirst { it.first == LayoutPref.translateLang(this@AboutActivity) }
            // A stored code that is not in the list falls back to showing the first entry.
            setSelection(if (cur >= 0) cur else 0)
            // Every selection writes the pref and broadcasts, including selections made by
            // refreshLayoutLabel's setSelection.
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    LayoutPref.setTranslateLang(this@AboutActivity, langs[pos].first)
                    sendBroadcast(Intent(PrisirImeService.ACTION_LAYOUT_CHANGED).setPackage(packageName))
                }
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
        }
        langSpinner = spinner
        val trInput = inputField("输入中文或英文，测试翻译", 16f)
        val trBtn = pillButton("翻译", primary = true)
        val trOut = TextView(this).apply {
            text = "（翻译结果）\n" + Translator.stats(); textSize = 15f
            setPadding(0, dp(8f), 0, dp(4f))
        }
        trBtn.setOnClickListener {
            // Blank or whitespace-only input is ignored, and the output keeps its previous text.
            val src = trInput.text.toString().trim(); if (src.isEmpty()) return@setOnClickListener
            trOut.text = "翻译中…"
            // The target language is read from the pref at tap time, not from the spinner's
            // current position.
            val tgt = LayoutPref.translateLang(this@AboutActivity)
            Translator.translate(src, tgt) { r ->
                trOut.text = when (r) {
                    is Translator.Outcome.Ok -> r.text + (if (r.offline) "（离线词库命中）" else "")
                    is Translator.Outcome.Err -> "翻译失败：${r.reason}"
                }
            }
        }
        root.addView(card(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(sectionTitle("翻译"))
            addView(bodyText("键盘「译」键默认使用此处目标语言。不使用翻译时，输入法可完全离线运行。", 12f, textSecondary))
            addView(spinner); addView(trInput); addView(trBtn); addView(trOut)
        }))

        // ── 个人词库：经剪贴板导出 / 导入 ──
        val clip = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val exportBtn = pillButton("导出个人词库（复制到剪贴板）")
        val importBtn = pillButton("导入个人词库（从剪贴板）")
        // Starts by showing Translator.stats(). The export and import handlers overwrite it with
        // their result.
        val pdMsg = TextView(this).apply { text = Translator.stats(); textSize = 13f
            setTextColor(textSecondary); setPadding(0, dp(6f), 0, dp(2f)) }
        exportBtn.setOnClickListener {
            // The whole personal dictionary goes to the clipboard as one JSON string. The message
            // reports its length in characters, not in entries.
            val json = Translator.exportPersonal()
            clip.setPrimaryClip(android.content.ClipData.newPlainText("talrivan_personal_dict", json))
            pdMsg.text = "已复制 ${json.length} 字符到剪贴板，可粘贴保存作为备份"
        }
        importBtn.setOnClickListener {
            // Only the first clip item is read. A missing clip or item becomes an empty string,
            // which is still passed to importPersonal.
            val text = clip.primaryClip?.getItemAt(0)?.coerceToText(this@AboutActivity)?.toString() ?: ""
            val n = Translator.importPersonal(text)
            // A count above 0 is shown as entries imported or merged. Zero or less is reported as
            // nothing importable or a bad format.
            pdMsg.text = if (n > 0) "已导入/合并 $n 条 · ${Translator.stats()}" else "剪贴板中无可导入词库，或格式不正确"
        }
        root.addView(card(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(sectionTitle("个人词库"))
            addView(bodyText("翻译过程中积累的词条保存在本机；可通过剪贴板导入或导出。", 12f, textSecondary))
            addView(exportBtn); addView(importBtn); addView(pdMsg)
        }))

        // ── 开放 API（本机 Agent 接入；默认关闭，需用户显式开启）──
        val openApiHint = TextView(this).apply {
            text = AboutCopy.OPENAPI_HINT_OFF
            textSize = 12f; setTextColor(textSecondary); setPadding(0, dp(4f), 0, dp(2f))
        }
        val openApiBtn = pillButton(openApiLabel(this)).apply {
            setOnClickListener {
                // The stored flag is flipped before the port check and before applyPref, so the
                // server reads the new state from prefs.
                val on = !LayoutPref.openApiEnabled(this@AboutActivity)
                LayoutPref.setOpenApiEnabled(this@AboutActivity, on)
                // Enabling with no valid stored port falls back to DEFAULT_PORT. This must happen
                // before applyPref so the server starts with a usable port.
                if (on && LayoutPref.openApiPort(this@AboutActivity) <= 0) LayoutPref.setOpenApiPort(this@AboutActivity, OpenApiServer.DEFAULT_PORT)
                OpenApiServer.applyPref(this@AboutActivity)
                text = openApiLabel(this@AboutActivity)
                // isRunning is read straight after applyPref, so the hint can report
                // not-yet-listening if the server has not come up by then.
                openApiHint.text = if (on) AboutCopy.openApiHintOn(LayoutPref.openApiPort(this@AboutActivity), OpenApiServer.isRunning) else AboutCopy.OPENAPI_HINT_OFF
            }
        }
        // On first build the hint switches to the enabled text only if the pref is already on.
        // Otherwise the OFF text set above stays.
        if (LayoutPref.openApiEnabled(this)) {
            openApiHint.text = AboutCopy.openApiHintOn(LayoutPref.openApiPort(this), OpenApiServer.isRunning)
        }
        root.addView(card(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(sectionTitle("开放 API"))
            addView(openApiBtn); addView(openApiHint)
        }))

        // ── 维护 ──
        val wordBtn = pillButton("词库管理").apply {
            setOnClickListener { startActivity(Intent(this@AboutActivity, WordActivity::class.java)) }
        }
        val selfTestBtn = pillButton("快速按键自检（90ms×12）").apply {
            setOnClickListener {
                text = "自检中…"
                // A package-limited broadcast carrying interval 90 and count 12, the values shown
                // in the button label. The outcome arrives as ACTION_SELFTEST_RESULT through the
                // receiver below.
                sendBroadcast(Intent(PrisirImeService.ACTION_SELFTEST)
                    .setPackage(packageName).putExtra("interval", 90L).putExtra("count", 12))
            }
        }
        val selfTestReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context?, i: android.content.Intent?) {
                // Missing extras default to 0, so an empty result reads "0/0 ✓". Success means got
                // ≥ sent. For example, got 10 and sent 12 shows ✗ with 2 keys lost.
                val g = i?.getIntExtra("got", 0) ?: 0; val s = i?.getIntExtra("sent", 0) ?: 0
                selfTestBtn.text = if (g >= s) "快速按键自检：$g/$s ✓" else "快速按键自检：$g/$s ✗ 丢了 ${s - g} 键"
            }
        }
        // Stored in a field only so onDestroy can unregister it.
        selfTestResult = selfTestReceiver
        ContextCompat.registerReceiver(this, selfTestReceiver,
            IntentFilter(PrisirImeService.ACTION_SELFTEST_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED)
        root.addView(card(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(sectionTitle("诊断与维护"))
            addView(wordBtn); addView(selfTestBtn)
        }))

        // ── 使用说明 ──
        root.addView(infoCard(
            title = AboutCopy.HELP_TITLE,
            body = AboutCopy.HELP_BODY,
        ))

        // ── 关于 ──
        root.addView(infoCard(
            title = AboutCopy.ABOUT_TITLE,
            body = "灵犀拼音输入法（Android）由 Examplesoft · Samplecraft（示例工坊）提供。\n\n" +
                "产品定位：面向个人与专业场景的本地中文输入工具。核心能力包括拼音/混拼候选、整句解码、简繁输出、本地词库与用户词典管理，以及可选的多语言翻译。" +
                "拼音输入与词库管理在本机完成，不依赖账号体系，也不以云端联想为默认能力。\n\n" +
                "若需借助 AI Agent 按个人习惯定制输入法（词库、模式、查询等），请参阅设置页「开放 API」或下方说明：默认关闭，按需开启后仅对本机回环地址开放。\n\n" +
                "官网与下载：https://www.vendor.example/\n\n" +
                "版权所有 © 2026 Examplesoft。本软件依据 Apache License, Version 2.0 授权，按「原样」提供，不附带任何担保或条件。完整授权见应用随附 LICENSE（Apache License 2.0）。",
            actionLabel = "打开官网",
            actionUrl = "https://www.vendor.example/",
        ))

        // ── 隐私政策 ──
        root.addView(infoCard(
            title = AboutCopy.PRIVACY_TITLE,
            body = AboutCopy.PRIVACY_BODY,
        ))

        // ── 使用条款 ──
        root.addView(infoCard(
            title = AboutCopy.TERMS_TITLE,
            body = "使用本软件即表示您知悉并同意以下约定：\n\n" +
                "· 本软件为本地工具，安装、配置与使用风险由用户自行承担。\n" +
                "· 请仅将本软件用于合法用途；请勿用于干扰系统安全或侵犯他人权益的场景。\n" +
                "· 词库与学习数据归用户本地管理；卸载或更换设备前请自行备份需要保留的用户词典。\n" +
                "· 软件可能通过官网发布更新；是否安装更新由用户决定。\n\n" +
                "完整法律文本以应用随附 LICENSE（Apache License, Version 2.0）为准。官网：https://www.vendor.example/",
        ))

        // ── 开放 API（详述）──
        root.addView(infoCard(
            title = AboutCopy.OPENAPI_TITLE,
            body = AboutCopy.OPENAPI_BODY,
        ))

        // ── 问题反馈 ──
        root.addView(infoCard(
            title = AboutCopy.FEEDBACK_TITLE,
            body = "如需报告缺陷或提出改进建议，请通过 Examplesoft 论坛提交：\n\n" +
                "https://bbs.vendor.example/forum.html#board=browser/ime&hint=sample\n\n" +
                "建议在帖中说明：Android 版本与灵犀版本号、复现步骤、期望与实际结果。可附截图或简要日志摘录（请勿粘贴含隐私的输入正文）。",
            actionLabel = "打开论坛",
            actionUrl = "https://bbs.vendor.example/forum.html#board=browser/ime&hint=sample",
        ))

        // Wraps the finished column so the whole page scrolls. It runs only after every card has
        // been added to root.
        setContentView(android.widget.ScrollView(this).apply { addView(root) })
        // Runs each time this screen is created, so the server state follows the stored flag even
        // if the toggle is never touched.
        OpenApiServer.applyPref(this)
        // 引擎载入放后台
        Thread {
            // A missing database file short-circuits the &&, so Engine.load is called only with an
            // existing path.
            val ok = dbFile.exists() && Engine.load(dbFile.absolutePath)
            if (ok) {
                android.util.Log.i("TalrivanE", "引擎诊断 mmap=${Engine.usingMmap}")
                // Logs queryProfile for a fixed set of sample keys after a successful load. These
                // are log lines only and do not change the UI.
                for (k in listOf("n", "ni", "nihao", "shi", "zhongguo", "s")) {
                    android.util.Log.i("TalrivanE", "PROFILE ${Engine.queryProfile(k)}")
                }
            }
            // Views may be changed only on the UI thread, so the status update is posted there
            // from the loader thread.
            runOnUiThread { engineTv.text = "引擎状态：" + (if (ok) "已加载" else "未加载（词库缺失或损坏）") }
        }.start()
    }

    /**
     * Builds the same text that refreshLayoutLabel builds inline. The two must stay worded alike.
     */
    private fun layoutLabel(ctx: Context) = "输入方式：${LayoutPref.label(ctx)}（点按切换）"
    /**
     * Only SCRIPT_S2T counts as traditional output; every other value is labelled as simplified.
     */
    private fun tradLabel(ctx: Context) = "文字转换：${if (LayoutPref.scriptMode(ctx) == LayoutPref.SCRIPT_S2T) "简体 → 繁体" else "简体（原样）"}（点按切换）"
    /**
     * The label shows the loopback address with the stored port when the pref is on, and a
     * disabled prompt otherwise.
     */
    private fun openApiLabel(ctx: Context) = if (LayoutPref.openApiEnabled(ctx)) {
        // "待监听" means the pref is on but OpenApiServer.isRunning is false at the moment the
        // label is built.
        val p = LayoutPref.openApiPort(ctx); val st = if (OpenApiServer.isRunning) "已监听" else "已开启 · 待监听"
        "开放 API：$st · 127.0.0.1:$p（点按关闭）"
    } else "开放 API：已关闭（点按启用，供 Agent 接入）"

    /**
     * Refreshes on each return to the screen, which picks up pref changes that were not announced
     * by broadcast.
     */
    override fun onResume() { super.onResume(); refreshLayoutLabel() }
    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Wrapping each call keeps one failure from skipping the other or
        // super.onDestroy.
        runCatching { unregisterReceiver(layoutChanged) }
        runCatching { selfTestResult?.let { unregisterReceiver(it) } }
        super.onDestroy()
    }
    private fun refreshLayoutLabel() {
        // A null layoutBtn means onCreate has not built the views yet, so there is nothing to
        // refresh.
        if (layoutBtn == null) return
        layoutBtn?.text = "输入方式：${LayoutPref.label(this)}（点按切换）"
        tradBtn?.text = "文字转换：${if (LayoutPref.scriptMode(this) == LayoutPref.SCRIPT_S2T) "简体 → 繁体" else "简体（原样）"}（点按切换）"
        langSpinner?.let { sp ->
            val langs = LayoutPref.TRANSLATE_LANGS
            val i = langs.indexOfFirst { it.first == LayoutPref.translateLang(this) }
            // Selects only when the index differs. Selecting a new index fires onItemSelected,
            // which rewrites the pref and broadcasts again. The resulting refresh then finds the
            // index equal and stops, which ends the loop.
            if (i >= 0 && sp.selectedItemPosition != i) sp.setSelection(i)
        }
    }
}
