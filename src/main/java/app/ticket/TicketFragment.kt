/*
 * Shows one ticket in detail and keeps its actor list up to date. onCreateView reads the user and
 * config from the activity intent extras "USER" and "CONFIG". From them it fills the title, the
 * HTML description, the date, category, location, type and priority views, up to eight
 * related-ticket chips and a RecyclerView of requester, assigned and watcher entries built from
 * the GLPIClass lists. Three toggle buttons drive MotionLayouts so that opening one section first
 * collapses the others. As an ApiCallback, onResponse dispatches on the code. CODE_USER and
 * CODE_CONFIG must arrive before CODE_ACTION, CODE_RELATIONS or CODE_USER_INFO, which read those
 * fields. CODE_ACTION starts a fetch that answers as CODE_RELATIONS, and that answer rebuilds the
 * actor list and closes the loading dialog.
 */
package app.ticket

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.util.PatternsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.TicketRelationAdapter
import app.android.ext.makePhoneCall
import app.callback.ApiCallback
import gal.tic.gapp.full.WhiteLabel.R.id as ViewIds
import app.cyravia.util.AppUtils
import app.cyravia.helper.HtmlUtils
import app.cyravia.util.CustomDialog
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.utils.TicketLauncher
import app.html.CircleTransform
import app.html.HtmlImageGetter
import app.html.ImageSpanConverter
import app.model.TicketRelation
import com.google.android.material.chip.Chip
import com.squareup.picasso.Picasso
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.UserGroupRelation
import gal.tic.gapp.elementos.UserInfo
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import java.util.ArrayList
import java.util.Locale
import kotlin.math.roundToInt

class TicketFragment : Fragment(), ApiCallback {

    /**
     * Set only from a CODE_USER response in onResponse, and only the first time. CODE_ACTION and
     * CODE_RELATIONS read it and throw UninitializedPropertyAccessException if no CODE_USER
     * response came first; onCreateView uses its own copy from the intent instead.
     */
    lateinit var userGapp: GlpiUser
    /**
     * Set only from the first CODE_CONFIG response. CODE_USER_INFO, CODE_ACTION and CODE_RELATIONS
     * read it, while onCreateView shadows it with a local read from the intent.
     */
    lateinit var configGapp: ConfigGapp
    /**
     * Built at the start of onCreateView; CODE_LOADING shows or dismisses it, so a CODE_LOADING
     * response before the view exists would hit an uninitialised property.
     */
    private lateinit var loadingDialog: AlertDialog
    /**
     * Read only in onCreateView, so it must be assigned before the view is created to have any
     * effect. Null or empty hides all relation chips, and entries past the eighth are never shown.
     */
    var relations : ArrayList<TicketRelation>? = null

    /**
     * The whole string must match the Android email pattern, not just contain an address.
     * CODE_USER_INFO uses this to decide whether userNameValue becomes a mail link.
     */
    private fun isValidEmail(target: CharSequence): Boolean {
        return PatternsCompat.EMAIL_ADDRESS.matcher(target).matches()
    }

    // Función para convertir dp a px
    private fun dpToPx(dp: Int): Int {
        // Scales by the current display density and rounds to the nearest pixel, e.g. 186 dp at
        // density 2.0 gives 372 px. requireContext throws if the fragment is detached.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            requireContext().resources.displayMetrics
        ).roundToInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("Pruebesita", "Fragmento Creado")
        super.onCreate(savedInstanceState)
        // Registers the fragment for options-menu callbacks from its host activity.
        setHasOptionsMenu(true)
    }

    /**
     * Starts true because onCreateView runs transitionToEnd on info_motion. The toggle listeners
     * close any open section before opening another, so at most one of these three flags is true;
     * descriptionExpanded tracks the actors section.
     */
    private var detailsExpanded = true
    private var titleExpanded = false
    private var descriptionExpanded = false

    /**
     * Codes 0 to 3 name the kind of result delivered to onResponse; CODE_RELATIONS is also handed
     * to fetchTicketUsers so its answer comes back under that code. Codes 10 and 11 deliver the
     * user and the config objects.
     */
    companion object {
        const val CODE_USER_INFO = 0
        const val CODE_ACTION = 1
        const val CODE_LOADING = 2
        const val CODE_RELATIONS = 3

        const val CODE_USER = 10
        const val CODE_CONFIG = 11
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment returns the view and the FragmentManager
        // attaches it.
        val v = inflater.inflate(R.layout.ticket_fragment_newticket, container, false)

        Log.d("Pruebesita", "Fragmento Iniciado")

        // Eight fixed chip slots for related tickets; chip i shows relation i.
        val chips = listOf<Chip>(
            v.findViewById(R.id.info_chip_relation1),
            v.findViewById(R.id.info_chip_relation2),
            v.findViewById(R.id.info_chip_relation3),
            v.findViewById(R.id.info_chip_relation4),
            v.findViewById(R.id.info_chip_relation5),
            v.findViewById(R.id.info_chip_relation6),
            v.findViewById(R.id.info_chip_relation7),
            v.findViewById(R.id.info_chip_relation8)
        )


        // Any exception in this block shows a toast and finishes the activity. That includes a
        // missing intent extra, a null current ticket hit by !!, a bad priority colour or a failed
        // cast. The partly filled view is still returned below.
        try {
            loadingDialog = CustomDialog.createLoadingDialog(requireContext())
            val user = requireActivity().intent.getParcelableExtra<GlpiUser>("USER")!!
            // This local shadows the configGapp field, so everything in this method, the chip and
            // adapter code included, uses the intent copy.
            val configGapp = requireActivity().intent.getParcelableExtra<ConfigGapp>("CONFIG")!!

            val titleTicketTextView = v.findViewById<TextView>(ViewIds.ticket_ticket_title)
            titleTicketTextView.movementMethod = LinkMovementMethod.getInstance()

            v.findViewById<TextView>(ViewIds.ticket_ticket_title).text = user.getCurrentTicket()?.title
            // This assignment replaces the LinkMovementMethod set just above, so the title scrolls
            // rather than following links.
            v.findViewById<TextView>(ViewIds.ticket_ticket_title).movementMethod = ScrollingMovementMethod()

            // The stored content is parsed by HtmlUtils and turned back into HTML, with each
            // paragraph line in its own paragraph tag, so the src rewrite below runs on that
            // output.
            var htmlString = HtmlCompat.toHtml(
                HtmlUtils.fromHtml(user.getCurrentTicket()!!.content),
                HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL
            )

            htmlString = Regex("src=\"/front").replace(htmlString, "src=\"${configGapp.baseUrl}front")

            // HtmlImageGetter fetches each img tag through Picasso, targeting content_description;
            // no tag handler is passed.
            val spanned = HtmlCompat.fromHtml(
                htmlString,
                HtmlCompat.FROM_HTML_MODE_COMPACT, HtmlImageGetter(
                    Picasso.get(),
                    v.findViewById(ViewIds.content_description)
                ), null
            )
            // HtmlCompat.fromHtml is typed as Spanned; a result that is not also Spannable makes
            // this cast throw into the catch.
            val spannableString = spanned as Spannable
            v.findViewById<TextView>(ViewIds.content_description).text =
                ImageSpanConverter(requireContext(), spannableString).linkifyImages(configGapp)
            // LinkMovementMethod makes clickable spans in the description react to taps.
            v.findViewById<TextView>(ViewIds.content_description).movementMethod = LinkMovementMethod.getInstance()

            // A null dueDate hides the chip. Otherwise the chip shows a medium date and short time
            // in the device locale and zone, followed by " - " and dueTime when dueTime is not
            // empty, e.g. "<date, time> - <dueTime>".
            if (user.getCurrentTicket()!!.dueDate == null) {
                val chip = v.findViewById<Chip>(ViewIds.ttr_chip_date)
                chip.visibility = View.GONE
            } else {
                val chip = v.findViewById<Chip>(ViewIds.ttr_chip_date)
                chip.visibility = View.VISIBLE
                chip.text = user.getCurrentTicket()!!.dueDate!!
                    .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM , FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()))+ (if(user.getCurrentTicket()!!.dueTime != "" )" - ${user.getCurrentTicket()!!.dueTime}" else "" )
            }

            // Modification time appears twice: alone in info_text, and with ownerName on
            // info_chip_date. The creation chip pairs the creation time with requesterName.
            v.findViewById<TextView>(ViewIds.info_text).text =
                user.getCurrentTicket()!!.dateModified.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM , FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()))
            v.findViewById<Chip>(ViewIds.info_chip_date_creation).text = user.getCurrentTicket()!!.dateCreated
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM , FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()))+" - "+user.getCurrentTicket()!!.requesterName
            v.findViewById<Chip>(ViewIds.info_chip_date).text =
                user.getCurrentTicket()!!.dateModified.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM , FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()))+" - "+user.getCurrentTicket()!!.ownerName

            // The modification chip is hidden only when both hold: the ticket was never modified
            // after creation, and there is no real editor, i.e. editorName is empty or "Anonymous
            // User".
            if(user.getCurrentTicket()!!.dateCreated.isEqual(user.getCurrentTicket()!!.dateModified)){
                if((user.getCurrentTicket()!!.editorName == "" || user.getCurrentTicket()!!.editorName == "Anonymous User")){
                    v.findViewById<Chip>(ViewIds.info_chip_date).visibility = View.GONE
                }
            }

            // "0" and the empty string both mean no category, and the location check below uses
            // the same two values; either hides the chip.
            if(user.getCurrentTicket()!!.category == "0" || user.getCurrentTicket()!!.category == ""){
                v.findViewById<Chip>(ViewIds.info_chip_category).visibility = View.GONE
            } else{
                v.findViewById<Chip>(ViewIds.info_chip_category).text = user.getCurrentTicket()?.category
            }
            if(user.getCurrentTicket()!!.location == "0" || user.getCurrentTicket()!!.location == ""){
                v.findViewById<Chip>(ViewIds.info_chip_location).visibility = View.GONE
            } else{
                v.findViewById<Chip>(ViewIds.info_chip_location).text = user.getCurrentTicket()?.location
            }


            // Priorities 1 to 6 pick the colour at the same index of configGapp.priorityColors, so it
            // needs at least priority + 1 entries. A missing entry or an unparsable colour throws
            // into the catch below. Any other value leaves the layout defaults.
            when (user.getCurrentTicket()!!.priority) {
                1 -> {
                    v.findViewById<ImageView>(ViewIds.info_priority_image)
                        .setColorFilter(Color.parseColor(configGapp.priorityColors[1]))
                    v.findViewById<ImageView>(ViewIds.priority_background).setBackgroundColor(Color.parseColor(configGapp.priorityColors[1]))
                    v.findViewById<TextView>(ViewIds.priority_text).text = this.getString(R.string.priority_very_low)
                }
                2 -> {
                    v.findViewById<ImageView>(ViewIds.info_priority_image)
                        .setColorFilter(Color.parseColor(configGapp.priorityColors[2]))
                    v.findViewById<ImageView>(ViewIds.priority_background).setBackgroundColor(Color.parseColor(configGapp.priorityColors[2]))

                    v.findViewById<TextView>(ViewIds.priority_text).text = this.getString(R.string.priority_low)
                }
                3 -> {
                    v.findViewById<ImageView>(ViewIds.info_priority_image)
                        .setColorFilter(Color.parseColor(configGapp.priorityColors[3]))
                    v.findViewById<ImageView>(ViewIds.priority_background).setBackgroundColor(Color.parseColor(configGapp.priorityColors[3]))

                    v.findViewById<TextView>(ViewIds.priority_text).text = this.getString(R.string.priority_medium)
                }
                4 -> {
                    v.findViewById<ImageView>(ViewIds.info_priority_image)
                        .setColorFilter(Color.parseColor(configGapp.priorityColors[4]))
                    v.findViewById<ImageView>(ViewIds.priority_background).setBackgroundColor(Color.parseColor(configGapp.priorityColors[4]))

                    v.findViewById<TextView>(ViewIds.priority_text).text = this.getString(R.string.priority_high)
                }
                5 -> {
                    v.findViewById<ImageView>(ViewIds.info_priority_image)
                        .setColorFilter(Color.parseColor(configGapp.priorityColors[5]))
                    v.findViewById<ImageView>(ViewIds.priority_background).setBackgroundColor(Color.parseColor(configGapp.priorityColors[5]))

                    v.findViewById<TextView>(ViewIds.priority_text).text = this.getString(R.string.priority_very_high)
                }
                6 -> {
                    v.findViewById<ImageView>(ViewIds.info_priority_image)
                        .setColorFilter(Color.parseColor(configGapp.priorityColors[6]))
                    v.findViewById<ImageView>(ViewIds.priority_background).setBackgroundColor(Color.parseColor(configGapp.priorityColors[6]))

                    v.findViewById<TextView>(ViewIds.priority_text).text = this.getString(R.string.priority_major)
                }
            }

            // Same "0" or empty rule for the type chip. A null typeName matches neither value, so
            // the chip stays visible with null text.
            if(user.getCurrentTicket()?.typeName == "0" || user.getCurrentTicket()?.typeName == ""){
                v.findViewById<Chip>(ViewIds.info_chip_type).visibility = View.GONE
            } else {
                v.findViewById<Chip>(ViewIds.info_chip_type).text = user.getCurrentTicket()?.typeName
            }

            // Each chip index is compared with relations.size: with three relations, chips one to
            // three are filled and four to eight are hidden.
            if(relations != null){
                if(relations!!.isNotEmpty()){
                    var i = 0
                    chips.forEach { chip ->
                        if(i < relations!!.size) {
                            chip.visibility = View.VISIBLE
                            // first is the other ticket's id: it is shown after "#" and passed to
                            // TicketLauncher.open. second follows it in bold, as in "#42 Printer down".
                            val otherTicket = relations!![i].getOtherTicket(user.getCurrentTicket()!!.id)

                            // The id and text are rendered bold through HTML, then copied into a
                            // SpannableString so one colour span can cover the whole label.
                            val text: Spanned = HtmlCompat.fromHtml(
                                "<b>#${otherTicket.first} ${otherTicket.second}</b>",
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                            val spannedText = SpannableString.valueOf(text)
                            spannedText.setSpan(ForegroundColorSpan(ContextCompat.getColor(chip.context, R.color.blue_link)), 0, spannedText.length, Spanned.SPAN_INTERMEDIATE)
                            chip.text = spannedText

                            chip.isClickable = true
                            chip.isFocusable = true


                            // LINKED_TO and DUPLICATED have their own icons. Any other relation
                            // type gets the father icon when the current ticket id matches the
                            // relation's first ticket, and the son icon otherwise.
                            chip.chipIcon = ContextCompat.getDrawable(
                                requireContext(),
                                when (relations!![i].relation) {
                                    TicketRelation.RelationType.LINKED_TO -> {
                                        R.drawable.icon_ticket_linked
                                    }

                                    TicketRelation.RelationType.DUPLICATED -> {
                                        R.drawable.icon_ticket_duplicated
                                    }

                                    else -> {
                                        if(relations!![i].matchesFirstTicket(user.getCurrentTicket()!!.id)){
                                            R.drawable.icon_ticket_father
                                        } else {
                                            R.drawable.icon_ticket_son
                                        }
                                    }
                                }
                            )

                            // Each listener captures its own otherTicket, so tapping a chip opens
                            // that ticket with the intent copies of config and user.
                            chip.setOnClickListener {
                                TicketLauncher.open(requireActivity(), otherTicket.first, configGapp, user)
                            }

                        } else {
                            chip.visibility = View.GONE
                        }
                        i++
                    }
                } else{
                    chips.forEach { chip ->
                        chip.visibility = View.GONE
                    }
                }
            }else{
                chips.forEach { chip ->
                    chip.visibility = View.GONE
                }
            }



            // Only typeId 2 is shown as a request; every other value, including unknown ones, is
            // shown as an incident.
            if (user.getCurrentTicket()!!.typeId == 2) {
                v.findViewById<ImageView>(ViewIds.info_type_image).setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.icon_status_request,
                        null
                    )
                )
                v.findViewById<TextView>(ViewIds.type_text).text = this.getString(R.string.request)

            } else {
                v.findViewById<ImageView>(ViewIds.info_type_image).setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.icon_status_incident,
                        null
                    )
                )
                v.findViewById<TextView>(ViewIds.type_text).text = this.getString(R.string.incident)

            }

            // Opens the details section at start, matching detailsExpanded = true.
            v.findViewById<MotionLayout>(ViewIds.info_motion).transitionToEnd()


            // To expand, it first collapses any open section by simulating a click on that
            // section's toggle, which runs its listener and flips its flag. Only then does it
            // rotate its arrow to 180 degrees and open its own MotionLayout.
            v.findViewById<ImageView>(ViewIds.info_toggle).setOnClickListener {
                if(detailsExpanded) {
                    it.rotation = 0f
                    v.findViewById<MotionLayout>(ViewIds.info_motion).transitionToStart()
                    detailsExpanded = false
                }
                else{

                    if(titleExpanded){
                        v.findViewById<ImageView>(ViewIds.content_toggle).callOnClick()
                    }

                    if(descriptionExpanded){
                        v.findViewById<ImageView>(ViewIds.actors_toggle).callOnClick()
                    }


                    it.rotation = 180f
                    v.findViewById<MotionLayout>(ViewIds.info_motion).transitionToEnd()
                    detailsExpanded = true
                }
            }

            // Collapsed, the title is a single ellipsised line; expanded, it may wrap to three
            // lines. The other open section is closed first, as in the details toggle.
            v.findViewById<ImageView>(ViewIds.content_toggle).setOnClickListener {
                if(titleExpanded){
                    it.rotation = 0f
                    v.findViewById<MotionLayout>(ViewIds.content_motion).transitionToStart()
                    v.findViewById<TextView>(ViewIds.ticket_ticket_title).ellipsize = TextUtils.TruncateAt.END
                    v.findViewById<TextView>(ViewIds.ticket_ticket_title).isSingleLine = true
                    titleExpanded = false
                }
                else{

                    if(detailsExpanded){
                        v.findViewById<ImageView>(ViewIds.info_toggle).callOnClick()
                    }

                    if(descriptionExpanded){
                        v.findViewById<ImageView>(ViewIds.actors_toggle).callOnClick()
                    }

                    it.rotation = 180f
                    v.findViewById<MotionLayout>(ViewIds.content_motion).transitionToEnd()
                    v.findViewById<TextView>(ViewIds.ticket_ticket_title).ellipsize = null
                    v.findViewById<TextView>(ViewIds.ticket_ticket_title).isSingleLine = false
                    v.findViewById<TextView>(ViewIds.ticket_ticket_title).maxLines = 3
                    titleExpanded = true
                }
                // Runs after both branches, including clicks simulated by the other toggles. It
                // caps the scroll view at the main layout's height minus 186 dp and pins its top
                // to the parent, since topToTop 0 is ConstraintLayout's PARENT_ID. For example,
                // 1600 px minus 372 px at density 2.0 gives 1228 px.
                val constraintParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                constraintParams.matchConstraintMaxHeight = v.findViewById<ConstraintLayout>(ViewIds.main_constraint).height - dpToPx(186)
                constraintParams.topToTop = 0

                // requireView returns the same view as v once onCreateView has returned, which is
                // always true by the time a click arrives.
                requireView().findViewById<ScrollView>(ViewIds.scrollazo).layoutParams = constraintParams
            }

            // Works like the content toggle, but for the actors section, and it caps the actor
            // RecyclerView at the layout height minus 192 dp.
            v.findViewById<ImageView>(ViewIds.actors_toggle).setOnClickListener {
                if(descriptionExpanded) {
                    it.rotation = 0f
                    v.findViewById<MotionLayout>(ViewIds.actors_motion).transitionToStart()
                    descriptionExpanded = false
                }
                else{

                    if(detailsExpanded){
                        v.findViewById<ImageView>(ViewIds.info_toggle).callOnClick()
                    }

                    if(titleExpanded){
                        v.findViewById<ImageView>(ViewIds.content_toggle).callOnClick()
                    }

                    it.rotation = 180f
                    v.findViewById<MotionLayout>(ViewIds.actors_motion).transitionToEnd()
                    descriptionExpanded = true
                }
                val constraintParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                constraintParams.matchConstraintMaxHeight = v.findViewById<ConstraintLayout>(ViewIds.main_constraint).height - dpToPx(192)
                constraintParams.topToTop = 0

                requireView().findViewById<RecyclerView>(ViewIds.ticket_ticket_recycler).layoutParams = constraintParams
            }

            // List order is the requester header, the user relations, the assigned header, the
            // group relations, the watcher header and then the pending relations. The flag passed
            // as the second argument marks some headers with 1 and others with 0.
            val datasource: ArrayList<UserGroupRelation> = ArrayList()
            datasource.add(
                UserGroupRelation(
                    UserGroupRelation.REQUESTER_HEADER_ID,
                    0,
                    this.getString(R.string.requester)
                )
            )
            datasource.addAll(GLPIClass.userGroupRelations);
            for (relation in GLPIClass.groupRelations) {
                // The assigned header gets flag 1 when some group relation's glpiId equals the
                // user id, or when the ticket's ownerType is 6; the loop stops after the first
                // match. With an empty list the loop never runs, so ownerType 6 alone adds nothing
                // here.
                if (relation.glpiId == user.userId || user.getCurrentTicket()!!.ownerType==6) {
                    datasource.add(UserGroupRelation(UserGroupRelation.ASSIGNED_HEADER_ID,1,this.getString(R.string.assigned_to)))
                    break
                }
            }
            // The flag-0 header is added only when the list lacks ASSIGNED_HEADER. The same applies
            // to WATCHER_HEADER below.
            if (!datasource.contains(UserGroupRelation.ASSIGNED_HEADER)) {
                datasource.add(
                    UserGroupRelation(
                        UserGroupRelation.ASSIGNED_HEADER_ID,
                        0,
                        this.getString(R.string.assigned_to)
                    )
                )
            }
            datasource.addAll(GLPIClass.groupRelations)
            for (relation in GLPIClass.pendingGroupRelations) {
                // Same rule as the assigned header, applied to the pending relations and the
                // watcher header.
                if (relation.glpiId == user.userId || user.getCurrentTicket()!!.ownerType==6) {
                    datasource.add(UserGroupRelation(UserGroupRelation.WATCHER_HEADER_ID,1,this.getString(R.string.watcher)))
                    break
                }
            }
            if (!datasource.contains(UserGroupRelation.WATCHER_HEADER)) {
                datasource.add(
                    UserGroupRelation(
                        UserGroupRelation.WATCHER_HEADER_ID,
                        0,
                        this.getString(R.string.watcher)
                    )
                )
            }
            datasource.addAll(GLPIClass.pendingGroupRelations)


            // The adapter receives the combined list together with the intent copies of user and
            // config.
            val adapter = TicketRelationAdapter(
                datasource,
                this,
                user,
                configGapp
            )
            v.findViewById<RecyclerView>(ViewIds.ticket_ticket_recycler).setHasFixedSize(false)
            v.findViewById<RecyclerView>(ViewIds.ticket_ticket_recycler).layoutManager = LinearLayoutManager(
                context
            )
            v.findViewById<RecyclerView>(ViewIds.ticket_ticket_recycler).adapter = adapter

            // Normal exit. The catch path below falls through to the final return after finishing
            // the activity.
            return v
        }catch (e : Exception){
            // context and activity are read null-safely here because the fragment may already be
            // detaching.
            AppUtils.showToast(context,"Error loading Ticket")
            activity?.finish()
        }


        return v
    }

    /**
     * Dispatches on the code; codes not listed are ignored. Several branches call onResponse with
     * CODE_LOADING and result false to close the loading dialog.
     */
    override fun onResponse(code: Int, result: Boolean, error: GlpiApiError, `object`: Any?) {
        when (code) {
            CODE_USER -> {
                // The first delivered value wins; later responses with this code are dropped.
                if (!::userGapp.isInitialized) {
                    userGapp = `object` as GlpiUser
                }
            }

            CODE_CONFIG -> {
                if (!::configGapp.isInitialized) {
                    configGapp = `object` as ConfigGapp
                }
            }
            CODE_USER_INFO -> {
                if (result) {
                    // The dialog is shown before its views are looked up so the user_info layout
                    // has been installed; the !! lookups below depend on that.
                    val dialog =
                        AlertDialog.Builder(requireContext())
                            .setView(R.layout.user_info).create()
                    dialog.show()

                    val userInfo = `object` as UserInfo

                    // The picture loads from baseUrl plus the document.send.php path with the
                    // picture value appended. The logo shows while it loads, and the image is
                    // cropped to a circle. A blank value leaves the layout's own image.
                    if (userInfo.pictureValue.isNotBlank()) {
                        Picasso.get()
                            .load(configGapp.baseUrl + "/front/document.send.php?file=_pictures/" + userInfo.pictureValue)
                            .placeholder(R.drawable.logo_user)
                            .transform(CircleTransform())
                            .into(dialog.findViewById<ImageView>(R.id.user_row_image))
                    }

                    val fullNameTV = dialog.findViewById<TextView>(R.id.user_row_username_text)!!
                    fullNameTV.text = userInfo.userNameValue

                    val userNameTV =
                        dialog.findViewById<TextView>(R.id.user_row_realname_text)!!
                    // Shown as real name followed by the id in parentheses, e.g. "Name (12)".
                    userNameTV.text =
                        userInfo.userRealNameValue + " (" + userInfo.userIdValue + ")"

                    val phone1 = dialog.findViewById<TextView>(R.id.user_row_tlf_text)!!
                    val phone1Icon = dialog.findViewById<ImageView>(R.id.user_row_tlf_image)!!
                    // Each phone field, here and in the two that follow, is shown as a tap-to-call
                    // link when it is not blank. Otherwise both the text and its icon are hidden.
                    if (userInfo.phoneValue.isNotBlank()) {
                        phone1.text = userInfo.phoneValue
                        phone1.setOnClickListener {
                            makePhoneCall(userInfo.phoneValue)
                        }
                    } else {
                        phone1.visibility = View.GONE
                        phone1Icon.visibility = View.GONE
                    }

                    val phone2 = dialog.findViewById<TextView>(R.id.user_row_tlf2_text)!!
                    val phone2Icon = dialog.findViewById<ImageView>(R.id.user_row_tlf2_image)!!
                    if (userInfo.phone2Value.isNotBlank()) {
                        phone2.text = userInfo.phone2Value
                        phone2.setOnClickListener {
                            makePhoneCall(userInfo.phone2Value)
                        }
                    } else {
                        phone2.visibility = View.GONE
                        phone2Icon.visibility = View.GONE
                    }

                    val mobilePhone =
                        dialog.findViewById<TextView>(R.id.user_row_mobile_text)!!
                    val mobilePhoneIcon =
                        dialog.findViewById<ImageView>(R.id.user_row_mobile_image)!!
                    if (userInfo.mobilePhoneValue.isNotBlank()) {
                        mobilePhone.text = userInfo.mobilePhoneValue
                        mobilePhone.setOnClickListener {
                            makePhoneCall(userInfo.mobilePhoneValue)
                        }
                    } else {
                        mobilePhone.visibility = View.GONE
                        mobilePhoneIcon.visibility = View.GONE
                    }

                    val mail = dialog.findViewById<TextView>(R.id.user_row_mail_text)!!
                    val mailIcon =
                        dialog.findViewById<ImageView>(R.id.user_row_mail_image)!!
                    // The user name doubles as the mail address only when it is a full email.
                    // Tapping it opens a mail app through ACTION_SENDTO with a mailto URI.
                    if (isValidEmail(userInfo.userNameValue)) {
                        mail.text = userInfo.userNameValue
                        mail.setOnClickListener {
                            val intent =
                                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + userInfo.userNameValue))
                            startActivity(intent)
                        }
                    } else {
                        mail.visibility = View.GONE
                        mailIcon.visibility = View.GONE
                    }

                    val lastLogin =
                        dialog.findViewById<TextView>(R.id.user_row_lastlogin_text)!!
                    val lastLoginIcon =
                        dialog.findViewById<ImageView>(R.id.user_row_lastlogin_image)!!
                    // LocalDateTime.MIN marks a user who never logged in; both the row and its
                    // icon are hidden in that case.
                    if (userInfo.lastLoginValue.isEqual(org.threeten.bp.LocalDateTime.MIN)) {
                        lastLoginIcon.visibility = View.GONE
                        lastLogin.visibility = View.GONE
                    } else {
                        lastLogin.text =
                            userInfo.lastLoginValue.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM , FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()))
                    }
                }
            }

            // Rebuilds the actor list in the same order as onCreateView, but with different header
            // rules. The flag-1 header depends only on matching userGapp's id, with no ownerType
            // rule. The flag-0 header is added only when that relation list is empty.
            CODE_RELATIONS -> {
                if (result) {
                    val datasource: ArrayList<UserGroupRelation> = ArrayList()
                    datasource.add(
                        UserGroupRelation(
                            UserGroupRelation.REQUESTER_HEADER_ID,
                            0,
                            this.getString(R.string.requester)
                        )
                    )
                    datasource.addAll(GLPIClass.userGroupRelations)
                    GLPIClass.groupRelations.forEach { relation -> if (relation.glpiId == userGapp.userId){datasource.add(UserGroupRelation(UserGroupRelation.ASSIGNED_HEADER_ID,1,this.getString(
                        R.string.assigned_to)));return@forEach} }
                    if(GLPIClass.groupRelations.isEmpty()){datasource.add(UserGroupRelation(UserGroupRelation.ASSIGNED_HEADER_ID,0,this.getString(
                        R.string.assigned_to)))}
                    datasource.addAll(GLPIClass.groupRelations)
                    GLPIClass.pendingGroupRelations.forEach { relation -> if (relation.glpiId == userGapp.userId) {datasource.add(UserGroupRelation(UserGroupRelation.WATCHER_HEADER_ID,1,this.getString(
                        R.string.watcher)));return@forEach } }
                    if(GLPIClass.pendingGroupRelations.isEmpty()){datasource.add(UserGroupRelation(UserGroupRelation.WATCHER_HEADER_ID,0,this.getString(
                        R.string.watcher)))}
                    datasource.addAll(GLPIClass.pendingGroupRelations)

                    val adapter = TicketRelationAdapter(
                        datasource,
                        this,
                        userGapp,
                        configGapp
                    )

                    val actorsRecycler: RecyclerView =
                        requireView().findViewById(ViewIds.ticket_ticket_recycler)
                    // Clearing the adapter and layout manager before setting new ones makes the
                    // RecyclerView drop every old row view and lay the new list out from scratch.
                    actorsRecycler.adapter = null
                    actorsRecycler.layoutManager = null
                    actorsRecycler.adapter = adapter
                    actorsRecycler.layoutManager =
                        LinearLayoutManager(actorsRecycler.context)
                    adapter.notifyDataSetChanged()
                    // Success and failure both dismiss the loading dialog through the CODE_LOADING
                    // branch.
                    onResponse(CODE_LOADING,false, GlpiApiError(),null)
                }else{
                    onResponse(CODE_LOADING,false, GlpiApiError(),null)

                    // The failure path shows a non-cancelable dialog with a single OK button built
                    // from the GlpiApiError.
                    CustomDialog().setPositiveButton(
                        getString(
                            R.string.ok
                        ), null
                    ).setCancelable(
                        false, null
                    ).showApiError(
                        requireContext(),
                        getString(R.string.error),
                        error,
                        1
                    )
                }
            }

            // true shows the shared loading dialog and false dismisses it; no other result value
            // exists.
            CODE_LOADING -> {
                if (result) {
                    loadingDialog.show()
                } else {
                    loadingDialog.dismiss()
                }
            }

            CODE_ACTION ->{
                if(result){
                    // object must be an Int, or the cast throws. The fetch is told to answer this
                    // fragment with CODE_RELATIONS, and the loading dialog stays open until that
                    // answer's branch dismisses it.
                    TicketApiLauncher.fetchTicketUsers(`object` as Int, this, CODE_RELATIONS, userGapp, configGapp)
                }else{
                    // On failure the loading dialog closes and the error's toString text is shown
                    // in a plain error dialog.
                    onResponse(CODE_LOADING,false, GlpiApiError(),null)

                    CustomDialog().setPositiveButton(
                        getString(
                            R.string.ok
                        ), null
                    ).setCancelable(
                        false, null
                    ).showError(
                        requireContext(),
                        getString(R.string.error),
                        error.toString(),
                        1
                    )
                }
            }
        }
    }

    override fun onDestroyView() {
        // Only delegates to the base class; the fragment keeps no view references in fields that
        // would need clearing.
        super.onDestroyView()
    }
}
