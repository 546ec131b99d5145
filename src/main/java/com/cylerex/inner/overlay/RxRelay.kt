/*
 * Acts as a process-wide event hub with two channels: an RxJava PublishRelay of android.os.Message
 * values and an EventBus installed as the default instance. post() reaches only the relay
 * observers subscribed at that moment, because a PublishRelay replays nothing to late subscribers.
 * The integer constants are event codes, mostly in enter and exit pairs.
 */
package com.cylerex.inner.overlay

import android.os.Message

import androidx.annotation.Keep

import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

@Keep
object RxRelay {

    const val EVENT_NODE_INFO_DOWN = 10
    const val EVENT_NODE_INFO_MULTI = 20
    const val EVENT_PACKAGE_NAME_CHANGE = 30

    const val EVENT_IDLE_ENTER = 100
    const val EVENT_IDLE_EXIT = 101
    const val EVENT_LIGHT_ENTER = 110
    const val EVENT_LIGHT_EXIT = 111
    const val EVENT_DARK_ENTER = 120
    const val EVENT_DARK_EXIT = 121
    const val EVENT_DETECT_ENTER = 130
    const val EVENT_DETECT_EXIT = 131
    const val EVENT_FIND_LOCATION_ENTER = 140
    const val EVENT_MENU_ENTER = 150
    const val EVENT_MENU_EXIT = 151

    const val EVENT_HIGHLIGHT_ENTER = 160

    const val EVENT_HIGHLIGHT_EXIT = 161

    const val EVENT_INVISIBLE_ENTER = 170

    const val EVENT_COPY_ENTER = 180

    private val relay: PublishRelay<Message> by lazy {
        PublishRelay.create<Message>()
    }

    /**
     * installDefaultEventBus() makes this the instance returned by EventBus.getDefault(). It
     * throws if a default already exists, and that happens lazily at first use of eventBus.
     */
    private val eventBus: EventBus by lazy {
        EventBus.builder()
            .installDefaultEventBus()
    }

    @JvmStatic
    fun post(message: Message){
        relay.accept(message)
    }

    @JvmStatic
    fun postByEventBus(message: Message){
        eventBus.post(message)
    }

    @JvmStatic
    fun registerByEventBus(subscriber: Any){
        try {
            // Registration is skipped for a subscriber that is already registered, so repeated
            // calls add nothing. Exceptions, such as a subscriber without @Subscribe methods, are
            // printed and swallowed.
            if (eventBus.isRegistered(subscriber).not()) {
                eventBus.register(subscriber)
            }
        }catch (e : Exception){
            e.printStackTrace()
        }

    }

    @JvmStatic
    fun unregisterByEventBus(subscriber: Any) {
        try {
            if (eventBus.isRegistered(subscriber)) {
                synchronized(eventBus) {
                    eventBus.unregister(subscriber)
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * subscribeOn only moves the subscription step. A PublishRelay emits on the thread that calls
     * post(), so the observer runs there.
     */
    @JvmStatic
    fun subscribe(
        subscribeOn: Scheduler = AndroidSchedulers.mainThread(),
        observer: Observer<Message>
    ){
        relay.subscribeOn(subscribeOn).subscribe(observer)
    }

    /**
     * Delivers each message on the main thread through observeOn and prints errors. The caller
     * must dispose the returned Disposable to stop receiving messages.
     */
    @JvmStatic
    fun subscribe(onNext : (Message) -> Unit) : Disposable {
        return relay.subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                onNext(it)
            }, Consumer {
                it.printStackTrace()
            })
    }
}
