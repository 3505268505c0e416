package com.beldavex.smeseq

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.roundToInt

/**
 * Edits one effect of a mixer chain in place: a fader with its value text per parameter, Tape
 * Delay's tempo sync, and the chain's effects listed to switch to. Extras: slot_index (-1 for
 * master) and effect_index.
 */
class EffectEditorActivity : AppCompatActivity() {
    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var parameterContainer: LinearLayout
    private var slotIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_effect_editor)
        UiText.apply(findViewById(android.R.id.content))
        slotIndex = intent.getIntExtra("slot_index", -1)

        tvTitle = findViewById(R.id.tvEffectEditorTitle)
        tvSubtitle = findViewById(R.id.tvEffectEditorSubtitle)
        parameterContainer = findViewById(R.id.effectParameterContainer)
        findViewById<Button>(R.id.btnEffectEditorBack).setOnClickListener { finish() }

        val listEffects = findViewById<ListView>(R.id.listEditorEffects)
        listEffects.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_activated_1,
            AppRepository.getMixerEffects(slotIndex).map { it.name }
        )
        listEffects.choiceMode = ListView.CHOICE_MODE_SINGLE
        listEffects.setOnItemClickListener { _, _, position, _ -> showEffect(position) }

        val effectIndex = intent.getIntExtra("effect_index", 0)
        listEffects.setItemChecked(effectIndex, true)
        showEffect(effectIndex)
    }

    private fun showEffect(effectIndex: Int) {
        // The repository's own object, so every change is kept and heard at once.
        val effect = AppRepository.getMixerEffect(slotIndex, effectIndex) ?: return finish()
        tvTitle.text = effect.name
        tvSubtitle.text = "${AppRepository.describeMixerOutput(slotIndex)}  •  ${effect.category}"
        parameterContainer.removeAllViews()
        MixerEffectSpecs.specsFor(effect).forEach { spec ->
            val valueText = TextView(this).apply {
                text = spec.formatter(effect)
                gravity = Gravity.CENTER
            }
            val fader = VerticalMixerFaderView(this).apply {
                setRange(spec.min, spec.max)
                setValue(MixerEffectSpecs.getInt(effect, spec.key))
                onValueChangeListener = object : VerticalMixerFaderView.OnValueChangeListener {
                    override fun onValueChanged(value: Int, fromUser: Boolean) {
                        MixerEffectSpecs.setInt(effect, spec.key, value)
                        valueText.text = spec.formatter(effect)
                    }
                }
            }
            if (spec.key == "delayTime") {
                valueText.setOnClickListener { if (effect.sync) showSyncChoices(effect, fader) }
            }
            parameterContainer.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(TextView(this@EffectEditorActivity).apply {
                        text = UiText.get(this@EffectEditorActivity, spec.key, spec.label)
                        gravity = Gravity.CENTER
                    })
                    addView(fader, LinearLayout.LayoutParams(dp(26), 0, 1f))
                    addView(valueText)
                },
                LinearLayout.LayoutParams(dp(88), LinearLayout.LayoutParams.MATCH_PARENT)
            )
        }
        if (effect.name == "Tape Delay") {
            parameterContainer.addView(CheckBox(this).apply {
                text = UiText.get(this@EffectEditorActivity, "sync", "Sync")
                isChecked = MixerEffectSpecs.getBoolean(effect, "sync")
                setOnCheckedChangeListener { _, checked ->
                    MixerEffectSpecs.setBoolean(effect, "sync", checked)
                    showEffect(effectIndex)
                }
            })
        }
    }

    /**
     * With sync on, the delay time is one of the note values, picked from a list.
     */
    private fun showSyncChoices(effect: MixerEffectData, fader: VerticalMixerFaderView) {
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "delayTime", "Delay Time"))
            .setSingleChoiceItems(
                MixerEffectSpecs.syncDelayChoices().toTypedArray(),
                MixerEffectSpecs.syncDelayIndex(effect.delayTime)
            ) { dialog, which ->
                fader.setValue(MixerEffectSpecs.syncDelayValueFromIndex(which), fromUser = true)
                dialog.dismiss()
            }
            .show()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    override fun onResume() {
        super.onResume()
        ImmersiveMode.apply(this)
    }
}
