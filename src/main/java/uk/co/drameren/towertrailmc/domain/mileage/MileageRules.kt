/*
 * MileageRules is a stateless object that cleans vehicle input, validates new vehicles and
 * odometer readings, and derives report mileage from a pair of readings. Registration
 * normalization feeds both details normalization and the two validators, which treat a
 * registration as missing when nothing survives compaction. parseWholeMiles turns raw text into a
 * Result, validateReadingBetween checks a reading against its neighbours, and calculateReport
 * enforces its preconditions with require before computing the distance.
 */
package uk.co.drameren.towertrailmc.domain.mileage

import java.time.temporal.ChronoUnit

object MileageRules {

    fun normalizeRegistration(value: String): String {
        // Uppercasing comes before the filter so lowercase letters survive it, while spaces,
        // hyphens and punctuation are dropped; "ab12-cde" becomes "AB12CDE".
        val compact = value
            .uppercase()
            .filter { it in 'A'..'Z' || it.isDigit() }

        // Common GB registration layouts: AB12 CDE, A123 BCD,
        // ABC 123D. Unknown shapes are returned compacted.
        return when {
            // "AB12CDE" becomes "AB12 CDE".
            compact.matches(Regex("[A-Z]{2}\\d{2}[A-Z]{3}")) ->
                compact.take(4) + " " + compact.drop(4)
            // "A123BCD" becomes "A123 BCD", splitting before the last three letters whatever the
            // digit count.
            compact.matches(Regex("[A-Z]\\d{1,3}[A-Z]{3}")) ->
                compact.dropLast(3) + " " + compact.takeLast(3)
            compact.matches(Regex("[A-Z]{3}\\d{1,3}[A-Z]")) ->
                compact.take(3) + " " + compact.drop(3)
            // Splits at the first digit, so "ABC1234" becomes "ABC 1234".
            compact.matches(Regex("[A-Z]{1,3}\\d{1,4}")) -> {
                val split = compact.indexOfFirst { it.isDigit() }
                compact.take(split) + " " + compact.drop(split)
            }
            // Splits at the first letter, so "1234AB" becomes "1234 AB".
            compact.matches(Regex("\\d{1,4}[A-Z]{1,3}")) -> {
                val split = compact.indexOfFirst { it in 'A'..'Z' }
                compact.take(split) + " " + compact.drop(split)
            }
            // Gives two spaces, so "123D456" becomes "123 D 456".
            compact.matches(Regex("\\d{3}[DX]\\d{3}")) ->
                compact.take(3) + " " + compact[3] + " " + compact.drop(4)
            else -> compact
        }
    }

    /**
     * Null stays null, and blank or whitespace-only text becomes null; other text is trimmed.
     */
    fun normalizeOptional(value: String?): String? =
        value?.trim()?.takeIf(String::isNotEmpty)

    fun normalizeVehicleDetails(input: VehicleDetailsInput): VehicleDetailsInput = input.copy(
        registration = normalizeRegistration(input.registration),
        nickname = normalizeOptional(input.nickname),
        make = normalizeOptional(input.make),
        model = normalizeOptional(input.model),
        fuelType = normalizeOptional(input.fuelType),
        oilType = normalizeOptional(input.oilType),
        bluetoothName = normalizeOptional(input.bluetoothName),
    )

    fun validateNewVehicle(input: NewVehicleInput): List<ValidationIssue> = buildList {
        // Checks the normalized form, so input made only of punctuation such as "--" compacts to
        // empty and is reported as missing.
        if (normalizeRegistration(input.details.registration).isBlank()) {
            add(ValidationIssue("registration", "Registration is required."))
        }
        if (input.openingOdometerMiles < 0) {
            add(ValidationIssue("openingOdometer", "Opening odometer must be zero or greater."))
        }
    }

    fun validateVehicleDetails(input: VehicleDetailsInput): List<ValidationIssue> = buildList {
        if (normalizeRegistration(input.registration).isBlank()) {
            add(ValidationIssue("registration", "Registration is required."))
        }
    }

    /**
     * The digit check rejects signs and decimals, so "-5" and "12.5" both fail as not whole; field
     * appears only in the final message.
     */
    fun parseWholeMiles(rawValue: String, field: String = "odometer"): Result<Long> {
        val value = rawValue.trim()
        if (value.isEmpty()) {
            return Result.failure(IllegalArgumentException("Odometer reading is required."))
        }
        if (!value.all(Char::isDigit)) {
            return Result.failure(
                IllegalArgumentException("Odometer reading must be a whole number.")
            )
        }
        // Text that has passed the digit check can still give null here when it is too long for a
        // Long, such as a twenty-digit value.
        val miles = value.toLongOrNull()
            ?: return Result.failure(
                IllegalArgumentException("Odometer reading is too large.")
            )
        return if (miles >= 0) Result.success(miles) else Result.failure(
            IllegalArgumentException("$field must be zero or greater.")
        )
    }

    /**
     * Either neighbour may be null at the ends of the history. Every failing check adds its own
     * issue rather than stopping early, and equal dates or equal mileage with a neighbour are
     * allowed.
     */
    fun validateReadingBetween(
        proposed: OdometerReading,
        previous: OdometerReading?,
        next: OdometerReading?,
    ): List<ValidationIssue> = buildList {
        if (proposed.odometerMiles < 0) {
            add(ValidationIssue("odometer", "Odometer reading must be zero or greater."))
        }
        previous?.let {
            if (proposed.accountingDate.isBefore(it.accountingDate)) {
                add(
                    ValidationIssue(
                        "accountingDate",
                        "Date cannot be before the preceding reading.",
                    )
                )
            }
            if (proposed.odometerMiles < it.odometerMiles) {
                add(
                    ValidationIssue(
                        "odometer",
                        "Reading cannot be lower than the preceding ${it.odometerMiles} miles.",
                    )
                )
            }
        }
        next?.let {
            if (proposed.accountingDate.isAfter(it.accountingDate)) {
                add(
                    ValidationIssue(
                        "accountingDate",
                        "Date cannot be after the following reading.",
                    )
                )
            }
            if (proposed.odometerMiles > it.odometerMiles) {
                add(
                    ValidationIssue(
                        "odometer",
                        "Reading cannot exceed the following ${it.odometerMiles} miles.",
                    )
                )
            }
        }
    }

    fun calculateReport(
        previous: OdometerReading,
        closing: OdometerReading,
    ): ReportCalculation {
        // Each require throws IllegalArgumentException, so callers should validate the pair first;
        // only the closing reading's kind is checked.
        require(previous.vehicleId == closing.vehicleId) {
            "Readings must belong to one vehicle."
        }
        require(closing.kind == ReadingKind.CLOSING) {
            "Report must end with a closing reading."
        }
        require(!closing.accountingDate.isBefore(previous.accountingDate)) {
            "Closing date cannot precede the previous reading."
        }
        require(closing.odometerMiles >= previous.odometerMiles) {
            "Closing odometer cannot be lower than the previous reading."
        }
        // Whole days between the dates, so a same-day pair gives 0. Readings of 12000 and 12340
        // three days apart give 340 miles and accountingDateGap 3.
        val days = ChronoUnit.DAYS.between(
            previous.accountingDate,
            closing.accountingDate,
        )
        // isMultiDayPeriod is true only when the gap exceeds one day, so a next-day pair with gap
        // 1 does not count as multi-day.
        return ReportCalculation(
            previousReading = previous,
            closingReading = closing,
            authoritativeMiles = closing.odometerMiles - previous.odometerMiles,
            accountingDateGap = days,
            isMultiDayPeriod = days > 1,
        )
    }
}
