package com.example.toa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/** Lists what AppLogger has recorded in this run, newest last. */
class LogsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_logs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val logs = AppLogger.get().getRecentLogs(500)
        view.findViewById<TextView>(R.id.tvLogs).text =
            if (logs.isEmpty()) "No logs yet" else logs.joinToString("\n")
    }
}
