/*
 * Stand-in for the RxPermissions library, which no registry here serves: only the calls this app makes.
 * requestEach emits one Permission per name: those already granted at once, the rest once the system
 * has asked the user, through a headless fragment that receives onRequestPermissionsResult.
 */
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

class RxPermissions(private val activity: FragmentActivity) {

    private val fragment: RequestFragment = activity.supportFragmentManager.findFragmentByTag(TAG) as RequestFragment?
        ?: RequestFragment().also { activity.supportFragmentManager.beginTransaction().add(it, TAG).commitNow() }

    fun requestEach(vararg names: String): Observable<Permission> = Observable.defer {
        val (granted, asked) = names.partition { ContextCompat.checkSelfPermission(activity, it) == PERMISSION_GRANTED }
        Observable.fromIterable(granted.map { Permission(it, true) })
            .concatWith(if (asked.isEmpty()) Observable.empty() else fragment.request(asked.toTypedArray()))
    }

    class RequestFragment : Fragment() {
        private val answers = HashMap<Int, ReplaySubject<Permission>>()
        private var nextCode = 1

        fun request(names: Array<String>): Observable<Permission> {
            val answer = ReplaySubject.create<Permission>()
            val code = nextCode++
            answers[code] = answer
            requestPermissions(names, code)
            return answer
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val answer = answers.remove(requestCode) ?: return
            permissions.forEachIndexed { i, name -> answer.onNext(Permission(name, grantResults.getOrNull(i) == PERMISSION_GRANTED)) }
            answer.onComplete()
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}
