/*
 * Extension functions that put a fragment into R.id.fragment_container of a given activity, either
 * replacing what is there or adding on top of it. Each public function only forwards to a private
 * helper. Each helper builds one transaction from the activity's supportFragmentManager, copies
 * the string map into a Bundle set as the fragment's arguments, optionally records a back-stack
 * entry, and commits.
 */
package com.bralatro.datalogger.ui.extensionfunctions

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

import com.bralatro.datalogger.R

@JvmOverloads
fun Fragment.addNewInstance(
    activity: FragmentActivity?,
    backStackString: String = String(),
    putStrings: Map<String, String> = emptyMap()
) {
    // The receiver fragment is the one placed. Add keeps any fragments already in the container
    // instead of removing them.
    addFragmentInstance(this, activity, backStackString, putStrings)
}

@JvmOverloads
fun Fragment.replaceNewInstance(
    activity: FragmentActivity?,
    backStackString: String = String(),
    putStrings: Map<String, String> = emptyMap()
) {
    newFragmentInstance(this, activity, backStackString, putStrings)
}

@JvmOverloads
fun Fragment.introduceNewInstance(
    fragment: Fragment,
    activity: FragmentActivity?,
    backStackString: String,
    arguments: Map<String, String> = emptyMap()
) {
    // Unlike the other two, the fragment placed is the explicit parameter, and backStackString has
    // no default.
    putNewFragmentInstace(fragment, activity, backStackString, arguments)
}

private fun putNewFragmentInstace(
    fragment: Fragment,
    activity: FragmentActivity?,
    backStackString: String,
    arguments: Map<String, String>
) {

    val fragmentManager = activity?.supportFragmentManager
    // A null activity leaves the transaction null, so the later !! throws NullPointerException.
    var beginTransaction: FragmentTransaction? = null
    if (fragmentManager != null) {
        beginTransaction = fragmentManager.beginTransaction()
    }

    // Entries with an empty key are skipped
    val bundle = Bundle()
    val it = arguments.entries.iterator()
    while (it.hasNext()) {
        val thisEntry = it.next()
        if (thisEntry.key.isNotEmpty()) {
            // Values are stored only as strings, so the fragment reads them with getString.
            bundle.putString(thisEntry.key, thisEntry.value)
        }
    }
    // Blank names such as "" or "  " create no back-stack entry, so Back will not undo this
    // replace.
    if (backStackString.isNotBlank() && beginTransaction != null) {
        beginTransaction.addToBackStack(backStackString)
    }
    fragment.arguments = bundle
    // Replace removes every fragment currently in the container before adding this one.
    beginTransaction!!.replace(R.id.fragment_container, fragment)
    beginTransaction.commit()
}

private fun newFragmentInstance(
    fragment: Fragment,
    activity: FragmentActivity?,
    backStackString: String = String(),
    putStrings: Map<String, String> = emptyMap()
) {

    val fragmentManager = activity?.supportFragmentManager
    var beginTransaction: FragmentTransaction? = null
    if (fragmentManager != null) {
        beginTransaction = fragmentManager.beginTransaction()
    }

    val bundle = Bundle()
    val it = putStrings.entries.iterator()
    while (it.hasNext()) {
        val thisEntry = it.next()
        // Empty keys are skipped here as well.
        if (thisEntry.key.isNotEmpty()) {
            bundle.putString(thisEntry.key, thisEntry.value)
        }
    }
    fragment.arguments = bundle
    if (backStackString.isNotBlank() && beginTransaction != null) {
        beginTransaction.addToBackStack(backStackString)
    }
    beginTransaction!!.replace(R.id.fragment_container, fragment)
    // Commit schedules the transaction to run later rather than executing it immediately.
    beginTransaction.commit()
}

private fun addFragmentInstance(
    fragment: Fragment,
    activity: FragmentActivity?,
    backStackString: String = String(),
    putStrings: Map<String, String> = emptyMap()
) {

    val fragmentManager = activity?.supportFragmentManager
    var beginTransaction: FragmentTransaction? = null
    if (fragmentManager != null) {
        beginTransaction = fragmentManager.beginTransaction()
    }

    val bundle = Bundle()
    val it = putStrings.entries.iterator()
    while (it.hasNext()) {
        val thisEntry = it.next()
        if (thisEntry.key.isNotEmpty()) {
            bundle.putString(thisEntry.key, thisEntry.value)
        }
    }
    fragment.arguments = bundle
    if (backStackString.isNotBlank() && beginTransaction != null) {
        beginTransaction.addToBackStack(backStackString)
    }
    // The new fragment's view is added over the container's existing ones.
    beginTransaction!!.add(R.id.fragment_container, fragment)
    beginTransaction.commit()
}
