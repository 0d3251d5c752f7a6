package si.selneren.popisapt.databinding

import android.view.LayoutInflater
import android.view.View
import si.selneren.popisapt.R

/**
 * Written by hand: the class view binding would generate from activity_map.xml, which needs the
 * Android Gradle plugin that this build has not. It holds only what MapActivity uses.
 */
class ActivityMapBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMapBinding =
            ActivityMapBinding(inflater.inflate(R.layout.activity_map, null, false))
    }
}
