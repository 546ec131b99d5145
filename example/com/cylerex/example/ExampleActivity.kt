/*
 * A host screen that, in onCreate, configures the library (false to setLogEnable, then init with a
 * key, a secret and a callback that prints every code and message, then languages "en" to "fr")
 * and builds a vertical layout of one large text and two buttons. Translate hands this activity to
 * startGlobalTranslate; Stop calls stopGlobalTranslate and prints what it returns.
 */
package com.cylerex.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback

/**
 * A host app's screen: it sets the library up, shows some text and has two controls, one that
 * starts a screen translation and one that stops it.
 */
class ExampleActivity : Activity() {

    /**
     * Public and lateinit so that a runner can click the buttons after onCreate; reading either
     * one before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var translateButton: Button
    lateinit var stopButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GlobalTranslateApi.setLogEnable(false)
        GlobalTranslateApi.init("example-key", "example-secret", object : ICallback {
            override fun callback(code: Int, message: String?) {
                println("callback: $code $message")
            }
        })
        GlobalTranslateApi.setLanguageTag("en", "fr")
        translateButton = Button(this).apply {
            text = "Translate"
            setOnClickListener { GlobalTranslateApi.startGlobalTranslate(this@ExampleActivity) }
        }
        stopButton = Button(this).apply {
            text = "Stop"
            setOnClickListener { println("stopGlobalTranslate: ${GlobalTranslateApi.stopGlobalTranslate(this@ExampleActivity)}") }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@ExampleActivity).apply {
                text = "Good morning"
                textSize = 28f
            })
            addView(translateButton)
            addView(stopButton)
        })
    }
}
