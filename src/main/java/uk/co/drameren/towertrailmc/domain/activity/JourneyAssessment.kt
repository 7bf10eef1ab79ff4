/*
 * Lists the journey assessments: likely work-related, likely personal, mixed context or unknown.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class JourneyAssessment {
    LIKELY_WORK_RELATED,
    LIKELY_PERSONAL,
    MIXED_CONTEXT,
    UNKNOWN,
}
