/*
 * Shows a single onboarding page. newInstance packs four strings into the fragment's argument
 * Bundle. onCreateView inflates the page layout, and onViewCreated copies those strings into four
 * TextViews. The text lives in the arguments rather than in fields, so the system can restore it
 * when it recreates the fragment.
 */
package com.example.toa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class OnboardingFragment : Fragment() {

    companion object {
        /**
         * Keeps the values in arguments, which the fragment manager restores after a configuration
         * change. The keys must match those read in onViewCreated.
         */
        fun newInstance(title: String, subtitle: String, description: String, icon: String): OnboardingFragment {
            val fragment = OnboardingFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("subtitle", subtitle)
            args.putString("description", description)
            args.putString("icon", icon)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the pager's container adds the view itself.
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvIcon = view.findViewById<TextView>(R.id.tvIcon)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvSubtitle = view.findViewById<TextView>(R.id.tvSubtitle)
        val tvDescription = view.findViewById<TextView>(R.id.tvDescription)

        // With no arguments, the views keep whatever text the layout gives them. A missing key
        // yields an empty string.
        arguments?.let {
            tvIcon.text = it.getString("icon", "")
            tvTitle.text = it.getString("title", "")
            tvSubtitle.text = it.getString("subtitle", "")
            tvDescription.text = it.getString("description", "")
        }

        // Content descriptions for screen readers
        tvTitle.contentDescription = arguments?.getString("title", "")
        tvDescription.contentDescription = arguments?.getString("description", "")
    }
}
