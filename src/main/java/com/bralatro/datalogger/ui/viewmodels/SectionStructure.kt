/*
 * Builds the app's menu model, a map from section keys to ordered lists of SubsectionsViewHolder
 * tiles. Each tile carries a label, an icon and one or more of these: a section key, a fragment to
 * open with string extras, an action lambda, and GPS or permission requirements. The sections
 * function runs an operator check, logs, and hands off to getDefault, which builds every list.
 * Main tiles point at the report, get-in-touch and network-test lists through the same string keys
 * that index the returned map. The settings tile starts ServicePreferenceActivity from the
 * application context, which on Android needs FLAG_ACTIVITY_NEW_TASK.
 */
package com.bralatro.datalogger.ui.viewmodels

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.bralatro.datalogger.R
import com.bralatro.datalogger.ui.BaseApplication
import com.bralatro.datalogger.ui.ServicePreferenceActivity
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerMapFragment
import com.bralatro.datalogger.ui.fragments.FaqsFragment
import com.bralatro.datalogger.ui.fragments.FragmentHome
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment
import com.bralatro.datalogger.ui.fragments.PhoneInfoFragment
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment
import com.bralatro.datalogger.ui.fragments.UsefulNumbersFragment
import com.bralatro.datalogger.ui.fragments.WebViewFragment
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment
import com.bralatro.datalogger.ui.recyclerviewviewholders.SubsectionsViewHolder
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment
import com.bralatro.datalogger.ui.sendreport.IndoorOutdoorFragment
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment
import com.bralatro.mcc.api.MccServiceSettings
import com.bralatro.mcc.api.Operators
import com.bralatro.mcc.api.Permissions
import com.bralatro.mcc.api.extensionfunctions.log
import com.bralatro.mcc.api.types.DataCollection

/**
 * Holds no instance state of its own. The menu structure comes from the companion object, so
 * callers can build it without obtaining this ViewModel from a provider.
 */
class SectionStructure : ViewModel() {

    fun logout() {
    }

    /**
     * Acts as static members: the section keys, a shared context for labels, and the two builders.
     * Each map they return is rebuilt per call rather than cached.
     */
    companion object {

        /**
         * Key of the four top-level tiles: report a problem, get in touch, network tests and
         * coverage checker.
         */
        const val MAIN_SECTION_KEY = "main"
        /**
         * Key of the five-tile list: my phone, FAQs, settings, about and exit. No tile in
         * getDefault names this key as its target.
         */
        const val MAIN_SUBSECTION_SECTION_KEY = "main_subsection"
        /**
         * getDefault uses this value twice: as the target key of the report-a-problem main tile
         * and as the map key of the seven problem-type tiles. Both uses must keep the same string
         * for that tile and its list to share a key.
         */
        const val PROBLEM_REPORT_SECTION_KEY = "report_a_problem"
        /**
         * Same pairing as the report key: target of the second main tile and map key of the three
         * contact tiles (questionnaire, useful numbers, nearby stores).
         */
        const val GET_IN_TOUCH_SECTION_KEY = "get_in_touch"
        /**
         * Same pairing again: target of the network-tests main tile and map key of the five test
         * tiles.
         */
        const val NETWORK_TESTS_SECTION_KEY = "network_tests"
        /**
         * Read once, when the companion is initialised, so later changes to
         * BaseApplication.baseApplicationContext are not seen here. The const keys above are
         * inlined at compile time, so reading only them does not trigger this read; the first call
         * to sections does. getDefault takes every tile label from this context, while the
         * problem-type labels come from the activity's resources.
         */
        val baseContext: Context = BaseApplication.baseApplicationContext

        /**
         * Takes a non-null activity, so getDefault's null check can only fail if the resources
         * lookup gives null. Any exception from the array lookup propagates to the caller
         * unchanged. Worked result: the map has five keys, with lists of 4 main tiles, 5 main
         * subsections, 7 problem types, 3 contact tiles and 5 network tests. Tiles keep the order
         * in which getDefault lists them.
         */
        fun sections(activity: AppCompatActivity): Map<String, List<SubsectionsViewHolder>> {


            // Both branches log the app operator and return getDefault(activity), so the operator
            // ids do not change the returned structure.
            // Each call returns a new map, so entries from an earlier call are not shared with
            // this one.
            return if (Operators.isCurrentOperator(*longArrayOf(382L, 100382L))) {
                // Logs only the stored app operator, not which of the tested ids matched. Both
                // branches therefore write identical log lines.
                log("App Operator: ${MccServiceSettings.getAppOperator()}")
                // The AppCompatActivity is passed into getDefault's nullable Activity parameter.
                // From here it is never null, so the problem-type lookup reads this activity's
                // resources.
                getDefault(activity)
            } else {
                log("App Operator: ${MccServiceSettings.getAppOperator()}")

                getDefault(activity)

            }
        }

        /**
         * Builds a fresh map on every call, so each call also creates new fragment instances and
         * reads the current on-demand test script. The problem-type array must hold at least seven
         * entries, or indexing it throws ArrayIndexOutOfBoundsException. Its order must match the
         * problem tiles: index 0 is no service, 1 call connect, 2 call cutout, 3 call quality, 4
         * no data, 5 slow data and 6 another problem. Each tile pairs its array label with a fixed
         * eventTypeId, so reordering the array without the ids mislabels
         * reports.
         */
        private fun getDefault(activity: Activity?): Map<String, List<SubsectionsViewHolder>> {
            // Throws NullPointerException when either the activity or its resources is null. The
            // seven problem tiles below index this array at 0 to 6. Example: a five-entry array
            // lets the first five tiles build, then throws at index 5, so no map is returned.
            val probelmtypes = activity?.resources?.getStringArray(R.array.labels_problem_types_kyivstar)
                ?: throw NullPointerException()
            // Written on every call, whichever branch of sections ran. The activity is known to be
            // non-null here because the lookup above would have thrown otherwise. The compiler
            // still needs the safe call, because that null could also have come from resources.
            activity?.log("OPERATOR_KYIVSTAR_UA.isCurrentOperator: true")

            // Main
            val mainSection = listOf(
                // Icon to report a problem
                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_problem_reporting),
                    R.drawable.ic_inform,
                    PROBLEM_REPORT_SECTION_KEY,
                    true,
                    requiresPermissions = Permissions.corePermissions.subtract(Permissions.telephonyPermission.toList())
                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_opco_care),
                    R.drawable.ic_feedback,
                    GET_IN_TOUCH_SECTION_KEY,
                    requiresPermissions = Permissions.corePermissions.subtract(Permissions.telephonyPermission.toList())
                ),

                // Icon to network tests
                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_network_tests),
                    R.drawable.ic_speedtest,
                    NETWORK_TESTS_SECTION_KEY,
                    requiresPermissions = Permissions.corePermissions.subtract(Permissions.telephonyPermission.toList())
                ),

                // Icon to coverage checker
                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_coverage_checker),
                    R.drawable.ic_coverage,
                    fragmentToNavigateTo = CoverageCheckerMapFragment(),
                    requiresGPS = true,
                    requiresPermissions = Permissions.corePermissions.subtract(Permissions.telephonyPermission.toList())
                )
            )


            // Main subsections

            val mainSubsections = listOf(
                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_my_phone),
                    R.drawable.ic_my_phone,
                    fragmentToNavigateTo = MyPhoneFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_my_phone))
                ),
                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_faqs),
                    R.drawable.ic_faq,
                    fragmentToNavigateTo = FaqsFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_faqs))

                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_settings),
                    R.drawable.ic_settings,
                    action = {
                        val intent = Intent(BaseApplication.baseApplicationContext, ServicePreferenceActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        BaseApplication.baseApplicationContext.startActivity(intent)
                    }
                ),
                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_about),
                    R.drawable.ic_info,
                    fragmentToNavigateTo = PhoneInfoFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_about))

                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.menu_exit),
                    R.drawable.ic_logout,
                    action = {
                        FragmentHome.exit(activity)
                    }
                )
            )

            // Problem types
            val problemsType = listOf(
                SubsectionsViewHolder(
                    baseContext.getString(R.string.problem_type_no_service),
                    R.drawable.ic_issue_call_1,
                    fragmentToNavigateTo = IndoorOutdoorFragment(), fragmentExtras = mapOf(
                        "problem" to "",
                        "title_string" to baseContext.getString(R.string.problem_type_no_service),
                        "eventTypeString" to probelmtypes[0],
                        "eventTypeId" to DataCollection.EVENT_SUBTYPE_NO_SERVICE.toString()
                    )
                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.problem_type_call_connect),
                    R.drawable.ic_issue_call_2,
                    fragmentToNavigateTo = IndoorOutdoorFragment(), fragmentExtras = mapOf(
                        "problem" to "",
                        "title_string" to baseContext.getString(R.string.problem_type_call_connect),
                        "eventTypeString" to probelmtypes[1],
                        "eventTypeId" to DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE.toString()
                    )
                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.problem_type_call_cutout),
                    R.drawable.ic_issue_call_3,
                    fragmentToNavigateTo = IndoorOutdoorFragment(), fragmentExtras = mapOf(
                        "problem" to "",
                        "title_string" to  baseContext.getString(R.string.problem_type_call_cutout),
                        "eventTypeString" to probelmtypes[2],
                        "eventTypeId" to DataCollection.EVENT_SUBTYPE_DROPPED_CALL.toString()
                    )
                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.problem_type_call_quality),
                    R.drawable.ic_issue_call_4,
                    fragmentToNavigateTo = IndoorOutdoorFragment(), fragmentExtras = mapOf(
                        "problem" to "",
                        "title_string" to  baseContext.getString(R.string.problem_type_call_quality),
                        "eventTypeString" to probelmtypes[3],
                        "eventTypeId" to DataCollection.EVENT_SUBTYPE_BAD_QUALITY.toString()
                    )
                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.problem_type_no_data),
                    R.drawable.ic_issue_internet_1,
                    fragmentToNavigateTo = IndoorOutdoorFragment(), fragmentExtras = mapOf(
                        "problem" to "",
                        "title_string" to  baseContext.getString(R.string.problem_type_no_data),
                        "eventTypeString" to  probelmtypes[4],
                        "eventTypeId" to DataCollection.EVENT_SUBTYPE_NO_DATA.toString()
                    )
                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.problem_type_slow_data),
                    R.drawable.ic_issue_internet_2,
                    fragmentToNavigateTo = IndoorOutdoorFragment(), fragmentExtras = mapOf(
                        "problem" to "",
                        "title_string" to  baseContext.getString(R.string.problem_type_slow_data),
                        "eventTypeString" to probelmtypes[5],
                        "eventTypeId" to DataCollection.EVENT_SUBTYPE_SLOW_DATA.toString()
                    )
                ),


                SubsectionsViewHolder(
                    baseContext.getString(R.string.problem_type_another_problem),
                    R.drawable.ic_issue_other,
                    fragmentToNavigateTo = IndoorOutdoorFragment(), fragmentExtras = mapOf(
                        "problem" to "",
                        "title_string" to  baseContext.getString(R.string.problem_type_another_problem),
                        "eventTypeString" to probelmtypes[6],
                        "eventTypeId" to DataCollection.EVENT_SUBTYPE_USER_SPECIFIED.toString()
                    )
                )
            )

            // get in touch
            val getInTouch = listOf(

                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_feedback_questionnaire),
                    R.drawable.ic_feedbacks,
                    fragmentToNavigateTo = WebViewFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_feedback_questionnaire))
                ),


                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_useful_numbers),
                    R.drawable.ic_useful_numbers,
                    fragmentToNavigateTo = UsefulNumbersFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_useful_numbers))
                ),

                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_nearby_stores),
                    R.drawable.ic_nearby_stores,
                    fragmentToNavigateTo = PoiMapViewFragment.getInstance("store"),
                    requiresGPS = true, fragmentExtras = mapOf(
                        "poi_types" to "store",
                        "title_string" to baseContext.getString(R.string.icon_nearby_stores)

                    )
                )

            )

            // Network Tests

            val networkTests = listOf(

                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_speed_test),
                    R.drawable.ic_speed_test,
                    fragmentToNavigateTo = SpeedTestFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_speed_test))

                ),


                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_video_speed_test),
                    R.drawable.ic_video_test,
                    fragmentToNavigateTo = VideoSpeedTestFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_video_speed_test))

                ),


                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_youtube_speed_test),
                    R.drawable.ic_youtube_test,
                    fragmentToNavigateTo = YouTubeTestFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_youtube_speed_test)
                    )
                ),


                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_operator_test),
                    R.drawable.ic_operator_test,
                    fragmentToNavigateTo = OnDemandTestFragment(),
                    fragmentExtras = mapOf("testscript" to MccServiceSettings.getOnDemandTestScript(
                        baseContext
                    ), "title_string" to baseContext.getString(R.string.icon_operator_test))

                ),


                SubsectionsViewHolder(
                    baseContext.getString(R.string.icon_route_tracker),
                    R.drawable.ic_my_routes,
                    fragmentToNavigateTo = RouteTrackerFragment(),
                    fragmentExtras = mapOf("title_string" to baseContext.getString(R.string.icon_route_tracker))

                )

            )


            // put the entire structure together
            return mapOf(
                MAIN_SECTION_KEY to mainSection,
                MAIN_SUBSECTION_SECTION_KEY to mainSubsections,
                PROBLEM_REPORT_SECTION_KEY to problemsType,
                GET_IN_TOUCH_SECTION_KEY to getInTouch,
                NETWORK_TESTS_SECTION_KEY to networkTests

            )

        }



    }
}
