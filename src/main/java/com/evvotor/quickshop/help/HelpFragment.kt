/*
 * Help screen with three buttons. One opens the dialer with the support number, one opens an email
 * chooser addressed to the support address, and one asks the host activity to switch to the FAQ
 * section. The host is captured in onAttach, which throws unless the host implements
 * MainNavigationInterface.
 */
package com.evvotor.quickshop.help

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.base.BaseFragment
import com.evvotor.quickshop.home.MainFragment
import com.evvotor.quickshop.home.MainNavigationInterface

class HelpFragment : BaseFragment(), MainFragment {

    private var mainNavigationInterface: MainNavigationInterface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.help_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FrameLayout>(R.id.call_us_button).setOnClickListener {
            sendPhoneIntent()
        }

        requireView().findViewById<FrameLayout>(R.id.message_us_button).setOnClickListener {
            sendEmailIntent(
                email = getString(R.string.evvotor_email),
                subject = getString(R.string.email_subject),
                body = null
            )
        }

        requireView().findViewById<FrameLayout>(R.id.frequently_asked_questions_button).setOnClickListener {
            // The ?. call skips navigation once onDetach has cleared the reference.
            mainNavigationInterface?.navigateToSection(MainNavigationInterface.Section.FAQ)
        }
    }

    /**
     * Uri.fromParts encodes the address into a mailto: URI, and ACTION_SENDTO with that scheme
     * limits the choices to apps that handle mailto. A null body is put as a null EXTRA_TEXT.
     */
    private fun sendEmailIntent(email: String, subject: String, body: String?) {
        val uri = Uri.fromParts(MAIL_TO, email, null)
        val sendToIntent = Intent(Intent.ACTION_SENDTO, uri).apply {
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }

        startActivity(Intent.createChooser(sendToIntent, resources.getString(R.string.email_intent_caption)))
    }

    private fun sendPhoneIntent() {
        // Uri.parse reads the resource as a whole URI, so the string must already carry the tel:
        // scheme. ACTION_DIAL only pre-fills the number and does not call it.
        val uri = Uri.parse(resources.getString(R.string.evvotor_contact_number))
        val intent = Intent(Intent.ACTION_DIAL, uri)
        startActivity(intent)
    }

    override fun getTitle(context: Context) = getString(R.string.need_help)

    override fun getSection() = MainNavigationInterface.Section.Help

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mainNavigationInterface = try {
            context as MainNavigationInterface
        }
        catch (e: ClassCastException) {
            throw ClassCastException(
                "$this must implement MainNavigationInterface")
        }
    }

    override fun onDetach() {
        mainNavigationInterface = null
        super.onDetach()
    }

    /**
     * Scheme name without the colon, which is the form Uri.fromParts expects.
     */
    private val MAIL_TO = "mailto"
}
