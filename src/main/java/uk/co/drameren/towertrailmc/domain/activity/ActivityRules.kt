/*
 * Loads the bundled Activity ruleset JSON, checks it and turns it into one immutable ActivityRules
 * value. loadActive hands out a single instance, read from the classpath and parsed once. parse
 * walks the JSON tree section by section: it gives each object its list of allowed keys and
 * requires each behavioural switch to hold the one value the rest of the code expects. It then
 * converts the tunable numbers into milliseconds, meters, local times and point values. Any
 * mismatch throws, so a ruleset either yields a complete ActivityRules or nothing.
 */
package uk.co.drameren.towertrailmc.domain.activity

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId

/**
 * Immutable rules resolved from the complete bundled TowerTrail Activity ruleset.
 *
 * The parser is exhaustive rather than selectively tolerant: every JSON field, required state,
 * validation constraint and provenance requirement is checked, and unknown keys or unexpected
 * values are rejected, so an incompatible ruleset fails visibly.
 */
data class ActivityRules(
    val rulesetId: String,
    val rulesetVersion: Int,
    val status: String,
    val configSnapshotHash: String,
    val zoneId: ZoneId,
    val reportingDayStart: LocalTime,
    val mergeWindow: DurationBoundary,
    val minimumTravelDurationMillis: Long,
    val gpsStaleMillis: Long,
    val suspectStationaryRadiusMeters: Double,
    val realStopDistanceMeters: Double,
    val minimumRealStopGapMillis: Long,
    val highAccuracyMeters: Float,
    val moderateAccuracyMeters: Float,
    val locationMatchRadiusMeters: Double,
    val defaultGateRadiusMeters: Int,
    val shortIntermediateStop: DurationBoundary,
    val shortIntermediateRoles: Set<String>,
    val gateStop: DurationBoundary,
    val gateGps: GateGpsRules,
    val workingDays: Set<DayOfWeek>,
    val normalStart: LocalTime,
    val normalEnd: LocalTime,
    val earlyStart: LocalTime,
    val lateEnd: LocalTime,
    val normalWorkPoints: Int,
    val shoulderWorkPoints: Int,
    val outsideWorkPoints: Int,
    val nonWorkingDayWorkPoints: Int,
    val workLocationPoints: Int,
    val personalLocationPoints: Int,
    val homeNormalPoints: Int,
    val homeOutOfHoursPoints: Int,
    val followUpMinimumMillis: Long,
    val followUpMinimumInclusive: Boolean,
    val followUpMaximumMillis: Long,
    val followUpMaximumInclusive: Boolean,
    val possibleOnCallLabel: String,
    val overtimeLabel: String,
    val defaultOutOfHoursWorkLabel: String,
) {
    /**
     * Holds the shared bundled instance and the parsing code. parse can also be called directly
     * with other JSON text, while loadActive always returns the bundled result.
     */
    companion object {
        /**
         * The name is looked up through the class loader, so it resolves from the classpath root
         * rather than relative to this package.
         */
        const val RESOURCE_NAME = "towertrail-activity-rules-v2.json"

        /**
         * Read and parsed on first access only, and later calls reuse the same instance. Kotlin's
         * default lazy is synchronized, so concurrent first calls parse once. If reading or
         * parsing throws, the exception reaches the caller and no value is stored.
         */
        private val bundledRules: ActivityRules by lazy {
            // A missing resource gives a null stream, which falls through the safe calls to
            // error() and throws IllegalStateException. use closes the reader once the text is
            // read.
            val text = ActivityRules::class.java.classLoader
                .getResourceAsStream(RESOURCE_NAME)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                ?: error("Bundled TowerTrail Activity ruleset is missing.")
            // The raw text, not a parsed tree, is handed to parse, which hashes that same text
            // into configSnapshotHash. The hash input therefore includes whitespace and key order.
            parse(text)
        }

        /**
         * Every call returns the same cached object. The first call throws if the bundled resource
         * is absent or fails any check.
         */
        fun loadActive(): ActivityRules = bundledRules

        /**
         * Checks run from the top of the document down, so the first section that fails decides
         * the exception. Fixed switches are only checked and never kept. Tunable values are
         * converted and stored.
         */
        fun parse(json: String): ActivityRules {
            // Every later lookup goes through this root object. The second argument given to each
            // accessor is the path label for that lookup.
            val root = StrictJson.parseObject(json)
            // The first argument is the label for this level, and the rest name the keys allowed
            // at the root.
            root.only(
                "root",
                "ruleset_id",
                "ruleset_version",
                "status",
                "timezone",
                "validation",
                "reporting_day",
                "upstream_travel_stop",
                "location_resolution",
                "working_time",
                "grouping",
                "evidence_points",
                "classification",
                "derivation_provenance",
            )

            // Validation settings only decide whether parsing goes on, and none of them is stored.
            val validation = root.obj("validation", "root")
            validation.only(
                "validation",
                "reject_unknown_keys",
                "reject_invalid_values",
                "invalid_config_action",
            )
            // Both strictness switches must be true, and the invalid-config action must be exactly
            // the visible-failure value. require throws IllegalArgumentException when its
            // condition is false.
            require(validation.bool("reject_unknown_keys", "validation"))
            require(validation.bool("reject_invalid_values", "validation"))
            require(
                validation.string("invalid_config_action", "validation") ==
                    "FAIL_DERIVATION_WITH_VISIBLE_ERROR",
            )

            // Only the start time of the reporting day is kept, as reportingDayStart. All its
            // other switches must hold fixed values.
            val reportingDay = root.obj("reporting_day", "root")
            reportingDay.only(
                "reporting_day",
                "start_local_time",
                "start_inclusive",
                "end_on_following_local_date_at_same_time",
                "end_exclusive",
                "journey_assignment_basis",
                "allow_lookahead_to_finish_started_journey",
                "split_journey_at_boundary",
                "duplicate_journey_across_windows",
            )
            // The boundary flags are fixed: the start is inclusive, the day ends at the same clock
            // time on the next local date, and the end is exclusive.
            require(reportingDay.bool("start_inclusive", "reporting_day"))
            require(
                reportingDay.bool(
                    "end_on_following_local_date_at_same_time",
                    "reporting_day",
                ),
            )
            require(reportingDay.bool("end_exclusive", "reporting_day"))
            // Journeys are assigned by their first travel start, and lookahead to finish a journey
            // already started must be allowed.
            require(
                reportingDay.string("journey_assignment_basis", "reporting_day") ==
                    "FIRST_TRAVEL_START",
            )
            require(
                reportingDay.bool("allow_lookahead_to_finish_started_journey", "reporting_day"),
            )
            // Splitting and duplicating a journey across the boundary must both be disabled, so
            // these values must read false.
            require(!reportingDay.bool("split_journey_at_boundary", "reporting_day"))
            require(!reportingDay.bool("duplicate_journey_across_windows", "reporting_day"))

            // Travel and stop thresholds. Their numbers are read later, when the result is built.
            val upstream = root.obj("upstream_travel_stop", "root")
            upstream.only(
                "upstream_travel_stop",
                "vehicle_reentry_merge_window_minutes",
                "merge_window_inclusive",
                "minimum_closed_travel_minutes",
                "minimum_closed_travel_inclusive",
                "gps_stale_seconds",
                "suspect_stationary_work_radius_meters",
                "real_stop_distance_meters",
                "minimum_real_stop_gap_seconds",
                "gps_accuracy_meters",
            )
            // The accuracy limits sit one level deeper, under upstream_travel_stop, and have their
            // own key list.
            val gpsAccuracy = upstream.obj("gps_accuracy_meters", "upstream_travel_stop")
            gpsAccuracy.only(
                "upstream_travel_stop.gps_accuracy_meters",
                "high_maximum",
                "moderate_maximum",
            )

            // Of the location-matching settings, only match_radius_meters is stored.
            val locationResolution = root.obj("location_resolution", "root")
            locationResolution.only(
                "location_resolution",
                "recognized_location_types",
                "blank_or_unrecognized_evidence_class",
                "matched_none_state",
                "unmatched_state",
                "home_is_personal_repository_role",
                "source_origin_defaults_allowed",
                "source_flag_can_select_evidence",
                "match_radius_meters",
                "nearest_distance_wins",
                "retain_all_exact_ties",
                "primary_tie_display_order",
            )
            // Compared as sets, so order and repeats in the JSON array do not matter. For example,
            // PERSONAL, WORK, WORK passes, but adding a third type fails.
            require(
                locationResolution.array(
                    "recognized_location_types",
                    "location_resolution",
                ).strings("location_resolution.recognized_location_types").toSet() ==
                    setOf("WORK", "PERSONAL"),
            )
            require(
                locationResolution.string(
                    "blank_or_unrecognized_evidence_class",
                    "location_resolution",
                ) == "NONE",
            )
            require(
                locationResolution.string("matched_none_state", "location_resolution") ==
                    "MATCHED_NEUTRAL",
            )
            // String comparisons are exact and case-sensitive, so unknown in lower case fails.
            require(locationResolution.string("unmatched_state", "location_resolution") == "UNKNOWN")
            // These two switches must be false and the next two must be true.
            require(!locationResolution.bool("source_origin_defaults_allowed", "location_resolution"))
            require(!locationResolution.bool("source_flag_can_select_evidence", "location_resolution"))
            require(locationResolution.bool("nearest_distance_wins", "location_resolution"))
            require(locationResolution.bool("retain_all_exact_ties", "location_resolution"))

            // Fixed working-time switches are checked here. Times and point values are read when
            // the result is built.
            val workingTime = root.obj("working_time", "root")
            workingTime.only(
                "working_time",
                "working_days",
                "normal_hours",
                "work_evidence_shoulders",
                "evidence_time_basis",
                "journey_aggregation",
                "outside_windows_work_points",
                "non_working_day_work_points",
                "time_evidence_alone_can_classify_as_work",
                "bank_holidays_are_inferred",
            )
            // Time evidence is taken from the local time at which travel starts.
            require(
                workingTime.string("evidence_time_basis", "working_time") ==
                    "TRAVEL_START_LOCAL_TIME",
            )
            // Time points must aggregate as MAX_POINTS_ONCE.
            require(workingTime.string("journey_aggregation", "working_time") == "MAX_POINTS_ONCE")
            // Time evidence alone must not be able to classify a journey as work, and bank
            // holidays must not be inferred. No holiday list is read, so workingDays is the only
            // stored day set.
            require(!workingTime.bool("time_evidence_alone_can_classify_as_work", "working_time"))
            require(!workingTime.bool("bank_holidays_are_inferred", "working_time"))

            // Normal hours must have an inclusive start and an exclusive end. With 09:00 to 17:00,
            // a travel start at exactly 17:00 is not inside.
            val normalHours = workingTime.obj("normal_hours", "working_time")
            normalHours.only(
                "working_time.normal_hours",
                "start_local_time",
                "start_inclusive",
                "end_local_time",
                "end_exclusive",
                "work_points",
            )
            require(normalHours.bool("start_inclusive", "working_time.normal_hours"))
            require(normalHours.bool("end_exclusive", "working_time.normal_hours"))

            // Only the shoulder times and work_points are read from this object.
            val shoulders = workingTime.obj("work_evidence_shoulders", "working_time")
            shoulders.only(
                "working_time.work_evidence_shoulders",
                "early_start_local_time",
                "early_start_inclusive",
                "late_end_local_time",
                "late_end_exclusive",
                "work_points",
            )

            // Grouping holds exactly two rule objects, each read separately below.
            val grouping = root.obj("grouping", "root")
            grouping.only("grouping", "short_intermediate_stop", "gate_continuation")

            val shortIntermediate = grouping.obj("short_intermediate_stop", "grouping")
            shortIntermediate.only(
                "grouping.short_intermediate_stop",
                "rule_id",
                "continuation_location_states",
                "continuation_roles",
                "matched_none_normally_ends_journey",
                "max_duration_minutes",
                "max_duration_inclusive",
            )
            // The continuation states and roles must be exactly these sets. continuation_roles is
            // read again when the result is built, so shortIntermediateRoles always ends up as the
            // set holding only GARAGE.
            require(
                shortIntermediate.array(
                    "continuation_location_states",
                    "grouping.short_intermediate_stop",
                ).strings("grouping.short_intermediate_stop.continuation_location_states").toSet() ==
                    setOf("PERSONAL", "HOME", "UNKNOWN"),
            )
            require(
                shortIntermediate.array(
                    "continuation_roles",
                    "grouping.short_intermediate_stop",
                ).strings("grouping.short_intermediate_stop.continuation_roles").toSet() ==
                    setOf("GARAGE"),
            )
            // Must be true.
            require(
                shortIntermediate.bool(
                    "matched_none_normally_ends_journey",
                    "grouping.short_intermediate_stop",
                ),
            )

            // Fixed gate behaviours are checked here. The default radius, stop duration and GPS
            // limits are read later.
            val gate = grouping.obj("gate_continuation", "grouping")
            gate.only(
                "grouping.gate_continuation",
                "rule_id",
                "eligible_anchor",
                "default_radius_meters",
                "default_radius_is_versioned_config",
                "blank_radius_behavior",
                "zero_radius_behavior",
                "positive_whole_number_behavior",
                "negative_fractional_or_non_numeric_behavior",
                "max_stop_duration_minutes",
                "max_stop_duration_inclusive",
                "allowed_stop_location_states",
                "different_matched_anchor_fails",
                "radius_boundary_inclusive",
                "radius_reference",
                "radius_reference_must_not_chain",
                "usable_gps",
                "gps_tag_agreement",
            )
            // Any matched package or personal row may act as the gate anchor.
            require(
                gate.string("eligible_anchor", "grouping.gate_continuation") ==
                    "ANY_MATCHED_PACKAGE_OR_PERSONAL_ROW",
            )
            // Each radius-handling behaviour must be the one value listed. A ruleset that names
            // any other behaviour is rejected rather than ignored.
            require(gate.string("blank_radius_behavior", "grouping.gate_continuation") == "USE_CONFIG_DEFAULT")
            require(gate.string("zero_radius_behavior", "grouping.gate_continuation") == "DISABLE")
            require(gate.string("positive_whole_number_behavior", "grouping.gate_continuation") == "OVERRIDE_METERS")
            require(gate.string("negative_fractional_or_non_numeric_behavior", "grouping.gate_continuation") == "REJECT_ROW")
            require(gate.string("radius_reference", "grouping.gate_continuation") == "ORIGINAL_MATCHED_ANCHOR")
            // Must be true, alongside the ORIGINAL_MATCHED_ANCHOR reference above.
            require(gate.bool("radius_reference_must_not_chain", "grouping.gate_continuation"))

            // Only the max fix age and max accuracy are stored, in gateGps. The four required
            // flags are only checked.
            val gateGps = gate.obj("usable_gps", "grouping.gate_continuation")
            gateGps.only(
                "grouping.gate_continuation.usable_gps",
                "latitude_required",
                "longitude_required",
                "fix_time_required",
                "accuracy_required",
                "max_fix_age_seconds",
                "max_fix_age_inclusive",
                "max_accuracy_meters",
                "max_accuracy_inclusive",
            )
            // All four required flags must be true. The loop throws a generic requirement failure
            // at the first false one.
            listOf(
                "latitude_required",
                "longitude_required",
                "fix_time_required",
                "accuracy_required",
            ).forEach { require(gateGps.bool(it, "grouping.gate_continuation.usable_gps")) }

            // Every tag-agreement switch is fixed, and none is stored.
            val gpsTagAgreement = gate.obj("gps_tag_agreement", "grouping.gate_continuation")
            gpsTagAgreement.only(
                "grouping.gate_continuation.gps_tag_agreement",
                "both_usable_tags_must_be_inside",
                "one_usable_tag_inside_can_qualify",
                "one_usable_tag_confidence",
                "any_usable_tag_outside_fails",
                "no_usable_tags_fails",
            )
            // All four booleans must be true, and the one-tag confidence must be REDUCED.
            require(gpsTagAgreement.bool("both_usable_tags_must_be_inside", "gate.gps_tag_agreement"))
            require(gpsTagAgreement.bool("one_usable_tag_inside_can_qualify", "gate.gps_tag_agreement"))
            require(gpsTagAgreement.string("one_usable_tag_confidence", "gate.gps_tag_agreement") == "REDUCED")
            require(gpsTagAgreement.bool("any_usable_tag_outside_fails", "gate.gps_tag_agreement"))
            require(gpsTagAgreement.bool("no_usable_tags_fails", "gate.gps_tag_agreement"))

            // Runs before any value is read from evidence_points or classification, so the key
            // sets of those sections are checked first.
            validateEvidenceAndClassification(root)

            // Looked up again after the check above, and only the location defaults are read from
            // it.
            val points = root.obj("evidence_points", "root")
            val locationDefaults = points.obj("location_defaults", "evidence_points")
            // Reads the personal score of one location default. For example,
            // personalPoints("HOME_NORMAL_HOURS") reads
            // evidence_points.location_defaults.HOME_NORMAL_HOURS.personal.
            fun personalPoints(key: String): Int {
                val default = locationDefaults.obj(key, "evidence_points.location_defaults")
                return default.int("personal", "evidence_points.location_defaults.$key")
            }

            // Only the follow-up window and the out-of-hours labels are read for storage.
            // validateEvidenceAndClassification has already checked the rest.
            val classification = root.obj("classification", "root")
            val followUp = classification.obj(
                "normal_hours_work_to_personal_follow_up",
                "classification",
            )
            val outOfHours = classification.obj("out_of_hours", "classification")

            // nonNegative() lets zero through. A zero default radius parses, and zero_radius_behavior
            // above is fixed at DISABLE.
            val gateRadius = gate.int(
                "default_radius_meters",
                "grouping.gate_continuation",
            ).nonNegative("radius")
            // The id must not be blank and the version must be at least 1. Version 0 or a blank id
            // fails with the generic requirement message.
            val rulesetVersion = root.int("ruleset_version", "root")
            require(
                root.string("ruleset_id", "root").isNotBlank() &&
                    rulesetVersion > 0,
            )
            // Runs after every structural check, so a malformed ruleset reports its structural
            // problem first. This is the only check in parse with its own message.
            require(root.string("status", "root") == "ACTIVE_RUNTIME") {
                "The Activity ruleset is not approved for runtime use."
            }

            // Minutes are multiplied by 60_000L and seconds by 1_000L in Long arithmetic, so 15
            // minutes becomes 900_000 ms and 120 seconds becomes 120_000 ms. Meter values are read
            // as whole numbers and widened to Double or Float. Conversions can still throw here:
            // ZoneId.of throws on an unknown zone, and LocalTime.parse throws on text such as 9:00
            // that is not two-digit ISO form. DayOfWeek::valueOf needs exact upper-case names such
            // as MONDAY, and LinkedHashSet keeps the JSON order while dropping repeats.
            return ActivityRules(
                rulesetId = root.string("ruleset_id", "root"),
                rulesetVersion = rulesetVersion,
                status = root.string("status", "root"),
                configSnapshotHash = sha256(json),
                zoneId = ZoneId.of(root.string("timezone", "root")),
                reportingDayStart = LocalTime.parse(
                    reportingDay.string(
                        "start_local_time",
                        "reporting_day",
                    ),
                ),
                mergeWindow = DurationBoundary(
                    upstream.int(
                        "vehicle_reentry_merge_window_minutes",
                        "upstream_travel_stop",
                    ).nonNegative("merge") * 60_000L,
                    upstream.bool(
                        "merge_window_inclusive",
                        "upstream_travel_stop",
                    ),
                ),
                minimumTravelDurationMillis = upstream.int(
                    "minimum_closed_travel_minutes",
                    "upstream_travel_stop",
                ).nonNegative("minimum") * 60_000L,
                gpsStaleMillis = upstream.int(
                    "gps_stale_seconds",
                    "upstream_travel_stop",
                ).nonNegative("stale") * 1_000L,
                suspectStationaryRadiusMeters = upstream.int(
                    "suspect_stationary_work_radius_meters",
                    "upstream_travel_stop",
                ).nonNegative("suspect").toDouble(),
                realStopDistanceMeters = upstream.int(
                    "real_stop_distance_meters",
                    "upstream_travel_stop",
                ).nonNegative("real stop").toDouble(),
                minimumRealStopGapMillis = upstream.int(
                    "minimum_real_stop_gap_seconds",
                    "upstream_travel_stop",
                ).nonNegative("gap") * 1_000L,
                highAccuracyMeters = gpsAccuracy.int(
                    "high_maximum",
                    "gps_accuracy_meters",
                ).nonNegative("high").toFloat(),
                moderateAccuracyMeters = gpsAccuracy.int(
                    "moderate_maximum",
                    "gps_accuracy_meters",
                ).nonNegative("moderate").toFloat(),
                locationMatchRadiusMeters = locationResolution.int(
                    "match_radius_meters",
                    "location_resolution",
                ).nonNegative("match").toDouble(),
                defaultGateRadiusMeters = gateRadius,
                shortIntermediateStop = DurationBoundary(
                    shortIntermediate.int(
                        "max_duration_minutes",
                        "grouping.short_intermediate_stop",
                    ).nonNegative("short") * 60_000L,
                    shortIntermediate.bool(
                        "max_duration_inclusive",
                        "grouping.short_intermediate_stop",
                    ),
                ),
                shortIntermediateRoles = shortIntermediate.array(
                    "continuation_roles",
                    "grouping.short_intermediate_stop",
                ).strings("grouping.short_intermediate_stop.continuation_roles").toSet(),
                gateStop = DurationBoundary(
                    gate.int(
                        "max_stop_duration_minutes",
                        "grouping.gate_continuation",
                    ).nonNegative("gate stop") * 60_000L,
                    gate.bool(
                        "max_stop_duration_inclusive",
                        "grouping.gate_continuation",
                    ),
                ),
                gateGps = GateGpsRules(
                    maxFixAgeMillis = gateGps.int(
                        "max_fix_age_seconds",
                        "gate.usable_gps",
                    ).nonNegative("fix age") * 1_000L,
                    maxFixAgeInclusive = gateGps.bool(
                        "max_fix_age_inclusive",
                        "gate.usable_gps",
                    ),
                    maxAccuracyMeters = gateGps.int(
                        "max_accuracy_meters",
                        "gate.usable_gps",
                    ).nonNegative("accuracy").toDouble(),
                    maxAccuracyInclusive = gateGps.bool(
                        "max_accuracy_inclusive",
                        "gate.usable_gps",
                    ),
                ),
                workingDays = workingTime.array(
                    "working_days",
                    "working_time",
                ).strings("working_time.working_days").mapTo(LinkedHashSet(), DayOfWeek::valueOf),
                normalStart = LocalTime.parse(
                    normalHours.string(
                        "start_local_time",
                        "working_time.normal_hours",
                    ),
                ),
                normalEnd = LocalTime.parse(
                    normalHours.string(
                        "end_local_time",
                        "working_time.normal_hours",
                    ),
                ),
                earlyStart = LocalTime.parse(
                    shoulders.string(
                        "early_start_local_time",
                        "working_time.work_evidence_shoulders",
                    ),
                ),
                lateEnd = LocalTime.parse(
                    shoulders.string(
                        "late_end_local_time",
                        "working_time.work_evidence_shoulders",
                    ),
                ),
                normalWorkPoints = normalHours.int(
                    "work_points",
                    "working_time.normal_hours",
                ),
                shoulderWorkPoints = shoulders.int(
                    "work_points",
                    "working_time.work_evidence_shoulders",
                ),
                outsideWorkPoints = workingTime.int(
                    "outside_windows_work_points",
                    "working_time",
                ),
                nonWorkingDayWorkPoints = workingTime.int(
                    "non_working_day_work_points",
                    "working_time",
                ),
                workLocationPoints = locationDefaults.obj(
                    "WORK",
                    "evidence_points.location_defaults",
                ).int("work", "evidence_points.location_defaults.WORK"),
                personalLocationPoints = personalPoints("PERSONAL"),
                homeNormalPoints = personalPoints("HOME_NORMAL_HOURS"),
                homeOutOfHoursPoints = personalPoints(
                    "HOME_OUT_OF_HOURS_WITHOUT_WORK_ENDPOINT",
                ),
                followUpMinimumMillis = followUp.int(
                    "minimum_follow_up_start_minutes",
                    "classification.follow_up",
                ).nonNegative("follow up") * 60_000L,
                followUpMinimumInclusive = followUp.bool(
                    "minimum_inclusive",
                    "classification.follow_up",
                ),
                followUpMaximumMillis = followUp.int(
                    "maximum_follow_up_start_minutes",
                    "classification.follow_up",
                ).nonNegative("follow up") * 60_000L,
                followUpMaximumInclusive = followUp.bool(
                    "maximum_inclusive",
                    "classification.follow_up",
                ),
                possibleOnCallLabel = outOfHours.string(
                    "possible_on_call_label",
                    "classification.out_of_hours",
                ),
                overtimeLabel = outOfHours.string(
                    "overtime_label",
                    "classification.out_of_hours",
                ),
                defaultOutOfHoursWorkLabel = outOfHours.string(
                    "default_work_label",
                    "classification.out_of_hours",
                ),
            )
        }

        /**
         * Passes zero and positive values through unchanged, so it can be chained before unit
         * conversion. A negative value throws IllegalArgumentException naming the field, for
         * example: merge is negative.
         */
        private fun Int.nonNegative(name: String): Int {
            require(this >= 0) { "$name is negative." }
            return this
        }

        /**
         * Checks the key sets and fixed switches of evidence_points and classification and returns
         * nothing. parse reads the stored values from the same objects afterwards.
         */
        private fun validateEvidenceAndClassification(root: JsonObject) {
            val evidence = root.obj("evidence_points", "root")
            evidence.only(
                "evidence_points",
                "are_statistical_probabilities",
                "location_defaults",
                "location_aggregation",
                "time_aggregation",
                "points_can_override_explicit_rules",
                "generic_numeric_classification_threshold_enabled",
            )
            // All three must be false: points are not probabilities, they cannot override explicit
            // rules, and no generic numeric threshold is enabled.
            require(!evidence.bool("are_statistical_probabilities", "evidence_points"))
            require(!evidence.bool("points_can_override_explicit_rules", "evidence_points"))
            require(!evidence.bool("generic_numeric_classification_threshold_enabled", "evidence_points"))

            // These six category names are the only ones allowed, and each holds a work score and
            // a personal score.
            val defaults = evidence.obj("location_defaults", "evidence_points")
            defaults.only(
                "evidence_points.location_defaults",
                "WORK",
                "PERSONAL",
                "HOME_NORMAL_HOURS",
                "HOME_OUT_OF_HOURS_WITHOUT_WORK_ENDPOINT",
                "NONE",
                "UNKNOWN",
            )
            // Each entry is split into its name and value. A value that is not a JSON object
            // throws IllegalStateException naming that entry, before its keys are checked.
            defaults.values.forEach { (name, value) ->
                val points = value as? JsonObject
                    ?: error("Expected evidence object for $name.")
                points.only("evidence_points.location_defaults.$name", "work", "personal")
            }
            // Aggregation keys are checked here, but their values are not read.
            evidence.obj("location_aggregation", "evidence_points").only(
                "evidence_points.location_aggregation",
                "work",
                "personal_or_home",
            )

            // Classification sections are checked here. parse later reads only the follow-up and
            // out_of_hours values.
            val classification = root.obj("classification", "root")
            classification.only(
                "classification",
                "outcomes",
                "timing_contexts",
                "direct_rule_priority",
                "base_fallback",
                "normal_hours_work_to_personal_follow_up",
                "neighbouring_work_context",
                "out_of_hours",
            )
            // Outcomes must match the JourneyAssessment constant names exactly, as a set. Adding
            // or renaming a constant without the same change in the ruleset, or the reverse, makes
            // parsing fail.
            require(
                classification.array(
                    "outcomes",
                    "classification",
                ).strings("classification.outcomes").toSet() ==
                    JourneyAssessment.entries.map { it.name }.toSet(),
            )
            // The same two-way match applies to the JourneyTimingContext constant names.
            require(
                classification.array(
                    "timing_contexts",
                    "classification",
                ).strings("classification.timing_contexts").toSet() ==
                    JourneyTimingContext.entries.map { it.name }.toSet(),
            )
            // Of the fallback settings, only the time-points rule is checked, and it must be true.
            val fallback = classification.obj("base_fallback", "classification")
            fallback.only(
                "classification.base_fallback",
                "work_location_evidence_only",
                "personal_or_home_location_evidence_only",
                "both_work_and_personal_location_evidence",
                "no_location_evidence",
                "time_points_do_not_count_as_work_location_evidence",
            )
            require(
                fallback.bool(
                    "time_points_do_not_count_as_work_location_evidence",
                    "classification.base_fallback",
                ),
            )

            // Follow-up must be enabled, and its result can neither become an independent work
            // anchor nor merge journeys. parse reads its window bounds.
            val followUp = classification.obj(
                "normal_hours_work_to_personal_follow_up",
                "classification",
            )
            followUp.only(
                "classification.normal_hours_work_to_personal_follow_up",
                "enabled",
                "minimum_follow_up_start_minutes",
                "minimum_inclusive",
                "maximum_follow_up_start_minutes",
                "maximum_inclusive",
                "return_to_work_assessment",
                "next_home_or_personal_assessment",
                "no_follow_up_within_window_assessment",
                "unknown_destination_or_unsupported_continuity_assessment",
                "result_can_be_independent_work_anchor",
                "merge_journeys",
            )
            require(followUp.bool("enabled", "classification.follow_up"))
            require(!followUp.bool("result_can_be_independent_work_anchor", "classification.follow_up"))
            require(!followUp.bool("merge_journeys", "classification.follow_up"))

            // Neighbouring-work settings are checked only against their key list.
            val neighbouring = classification.obj(
                "neighbouring_work_context",
                "classification",
            )
            neighbouring.only(
                "classification.neighbouring_work_context",
                "enabled",
                "requires_immediately_adjacent_journeys",
                "requires_both_anchors_independently_work_classified",
                "requires_both_anchors_normal_hours",
                "contextual_results_can_be_anchors",
                "recalculate_anchor_set_after_context_pass",
                "override_assessment",
            )

            // out_of_hours is looked up twice: once for its key set, and once for the on-call
            // pattern, which must be HOME_TO_WORK. parse reads its labels.
            classification.obj("out_of_hours", "classification").only(
                "classification.out_of_hours",
                "context_condition",
                "intermediate_stop_time_affects_context",
                "is_journey_type",
                "possible_on_call_pattern",
                "possible_on_call_label",
                "overtime_requires_prior_normal_hours_work_presence",
                "overtime_label",
                "default_work_label",
                "maximum_primary_labels_per_journey",
            )
            require(
                classification.obj("out_of_hours", "classification")
                    .string("possible_on_call_pattern", "classification.out_of_hours") ==
                    "HOME_TO_WORK",
            )
            // Provenance keys are all retention switches. Unlike the other sections, none is named
            // in its own require.
            val provenance = root.obj("derivation_provenance", "root")
            provenance.only(
                "derivation_provenance",
                "retain_ruleset_id",
                "retain_ruleset_version",
                "retain_config_snapshot_hash",
                "retain_complete_active_package_snapshot",
                "retain_personal_dataset_snapshot",
                "retain_all_tied_location_matches",
                "retain_non_contributing_evidence",
                "retain_source_transition_ids",
                "retain_source_travel_ids",
                "retain_source_stop_ids",
                "retain_rule_ids_and_reasons",
            )
            // Every provenance flag must be an explicit true.
            provenance.values.values.forEach { require((it as? JsonBoolean)?.value == true) }
        }
    }
}
