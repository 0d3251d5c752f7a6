/*
 * Holds one flat record of text fields, yes/no flags and optional values, which
 * kotlinx.serialization turns to and from a serial form through a serializer generated for the
 * class.
 */
package si.selneren.popisapt.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses property names as keys, so renaming one changes the serial form;
 * tipID, locWGS84 and foto1 to foto4 may hold null.
 */
@Serializable

data class PopisData(
    val UUID: String,
    val aptID: String,
    val naselje: Boolean,
    val cestaSt: String,
    val cestaOdsek: String,
    val cestaStac: String,
    val tipID: Int?,
    val sirinaVecOd55: Boolean,
    val preglednostNaprej: Boolean,
    val preglednostNazaj: Boolean,
    val signalizacijaHor: Boolean,
    val signalizacijaVer: Boolean,
    val cakalisce: Boolean,
    val cakalnica: Boolean,
    val vozniRed: Boolean,
    val opomba: String,
    val locWGS84: String?,
    val foto1: String?,
    val foto2: String?,
    val foto3: String?,
    val foto4: String?,
    val casPopisa: String,
    val uporabnik: String
)
