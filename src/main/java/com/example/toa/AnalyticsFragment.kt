/*
 * Shows statistics for the broadcast history held in the offline cache. After the view is created,
 * the widget fields are bound and loadAnalytics runs a coroutine on the main thread. That
 * coroutine reads the cached broadcasts, computes totals, the average and the most frequent prayer
 * type, room and quality, and writes them to text views. The per-prayer and per-quality breakdowns
 * are rebuilt as rows created in code inside two containers. If the cache returns nothing or any
 * step throws, showNoDataState writes placeholder values instead.
 */
package com.example.toa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AnalyticsFragment : Fragment() {

    /**
     * These lateinit views are assigned only in onViewCreated, so any method that writes them must
     * run after that binding.
     */
    private lateinit var tvTotalBroadcasts: TextView
    private lateinit var tvTotalListeners: TextView
    private lateinit var tvAverageListeners: TextView
    private lateinit var tvMostPopularPrayer: TextView
    private lateinit var tvFavoriteRoom: TextView
    private lateinit var tvTotalPlayTime: TextView
    private lateinit var containerPrayerStats: LinearLayout
    private lateinit var containerQualityStats: LinearLayout

    /**
     * The scope uses the main dispatcher, so view updates inside launched blocks happen on the UI
     * thread. Its Job lets onDestroy cancel everything launched here at once.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_analytics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvTotalBroadcasts = view.findViewById(R.id.tvTotalBroadcasts)
        tvTotalListeners = view.findViewById(R.id.tvTotalListeners)
        tvAverageListeners = view.findViewById(R.id.tvAverageListeners)
        tvMostPopularPrayer = view.findViewById(R.id.tvMostPopularPrayer)
        tvFavoriteRoom = view.findViewById(R.id.tvFavoriteRoom)
        tvTotalPlayTime = view.findViewById(R.id.tvTotalPlayTime)
        containerPrayerStats = view.findViewById(R.id.containerPrayerStats)
        containerQualityStats = view.findViewById(R.id.containerQualityStats)

        // This call must stay after the findViewById lines, since loadAnalytics writes to the
        // lateinit fields.
        loadAnalytics()
    }

    private fun loadAnalytics() {
        scope.launch {
            try {
                // If the fragment is no longer attached, context is null and the coroutine ends
                // without touching any view.
                val cacheManager = context?.let { OfflineCacheManager.getInstance(it) } ?: return@launch
                // The cache is asked for recent broadcasts, with 500 passed as the argument.
                val broadcasts = cacheManager.getRecentBroadcasts(500)

                // This early exit also guarantees totalBroadcasts is at least 1, so the division
                // below never divides by zero.
                if (broadcasts.isEmpty()) {
                    showNoDataState()
                    return@launch
                }

                val totalBroadcasts = broadcasts.size
                val totalListeners = broadcasts.sumOf { it.listenersCount }
                // Integer division truncates the result, so 10 listeners over 4 broadcasts gives
                // 2.
                val averageListeners = totalListeners / totalBroadcasts
                val totalDuration = broadcasts.sumOf { it.duration }

                // Find most popular prayer
                val prayerCounts = broadcasts.groupingBy { it.prayerType }.eachCount()
                // maxByOrNull returns the first entry with the highest count when counts tie. The
                // N/A fallback covers a null result, which cannot occur here because the list is
                // non-empty.
                val mostPopularPrayer = prayerCounts.maxByOrNull { it.value }?.key ?: "N/A"

                // Find favorite room
                val roomCounts = broadcasts.groupingBy { it.roomId }.eachCount()
                val favoriteRoom = roomCounts.maxByOrNull { it.value }?.key

                // Quality distribution
                val qualityStats = broadcasts.groupingBy { it.quality }.eachCount()

                // Update UI
                tvTotalBroadcasts.text = totalBroadcasts.toString()
                tvTotalListeners.text = totalListeners.toString()
                tvAverageListeners.text = averageListeners.toString()
                tvMostPopularPrayer.text = mostPopularPrayer
                // A null roomId on the winning entry shows as N/A.
                tvFavoriteRoom.text = favoriteRoom ?: "N/A"
                tvTotalPlayTime.text = formatDuration(totalDuration)

                // Update prayer type stats
                updatePrayerStats(broadcasts)

                // Update quality stats
                updateQualityStats(qualityStats)

            } catch (e: Exception) {
                // Any exception in the block above is logged and replaced by the placeholder
                // state, rather than leaving the views half filled.
                e.printStackTrace()
                showNoDataState()
            }
        }
    }

    /**
     * Builds one horizontal row per prayer type, ordered from most to fewest broadcasts. The
     * grouping is recomputed from the full list rather than reused from loadAnalytics.
     */
    private fun updatePrayerStats(broadcasts: List<BroadcastHistoryEntity>) {
        // Clearing the container first stops rows from piling up if the stats are loaded again.
        containerPrayerStats.removeAllViews()

        val prayerCounts = broadcasts.groupingBy { it.prayerType }.eachCount()
            .entries.sortedByDescending { it.value }

        prayerCounts.forEach { (prayer, count) ->
            val itemView = LinearLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Margins and padding here are raw pixel values, not density-scaled units.
                    setMargins(0, 8, 0, 8)
                }
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(12, 12, 12, 12)
                setBackgroundColor(0xFFF5F5F5.toInt())
            }

            val tvPrayer = TextView(requireContext()).apply {
                text = prayer
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                // A width of 0 with weight 1 gives the prayer name all the leftover space, which
                // pushes the count to the right edge.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            val tvCount = TextView(requireContext()).apply {
                text = "$count broadcasts"
                textSize = 12f
                setTextColor(0xFF1F7F4D.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            itemView.addView(tvPrayer)
            itemView.addView(tvCount)
            containerPrayerStats.addView(itemView)
        }
    }

    /**
     * Builds one vertical card per quality value, showing its count and its share of all
     * broadcasts, sorted from the highest count to the lowest.
     */
    private fun updateQualityStats(qualityMap: Map<String, Int>) {
        containerQualityStats.removeAllViews()

        val sorted = qualityMap.entries.sortedByDescending { it.value }
        // Each percentage is count times 100 divided by the sum of all counts, truncated. For
        // example, 1 of 3 gives 33, so the shown shares can total less than 100.
        sorted.forEach { (quality, count) ->
            val percentage = (count * 100) / qualityMap.values.sum()

            val itemView = LinearLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 8, 0, 8)
                }
                orientation = LinearLayout.VERTICAL
                setPadding(12, 12, 12, 12)
                setBackgroundColor(0xFFF5F5F5.toInt())
            }

            val tvQuality = TextView(requireContext()).apply {
                text = "${quality.uppercase()} Quality"
                textSize = 14f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(0xFF333333.toInt())
            }

            val tvStats = TextView(requireContext()).apply {
                text = "$count broadcasts ($percentage%)"
                textSize = 12f
                setTextColor(0xFF666666.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 4
                }
            }

            itemView.addView(tvQuality)
            itemView.addView(tvStats)
            containerQualityStats.addView(itemView)
        }
    }

    /**
     * Resets the summary text views to zero or placeholder values for the empty or failed case.
     */
    private fun showNoDataState() {
        tvTotalBroadcasts.text = "0"
        tvTotalListeners.text = "0"
        tvAverageListeners.text = "0"
        tvMostPopularPrayer.text = "No data yet"
        tvTotalPlayTime.text = "0s"
    }

    /**
     * Splits seconds into hours, minutes and remainder. For example, 3725 gives 1h 2m and 125
     * gives 2m 5s.
     */
    private fun formatDuration(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return when {
            // Once hours are present, seconds are left out of the text.
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${secs}s"
            else -> "${secs}s"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops a loadAnalytics coroutine that is still running before it can
        // write to the views.
        scope.cancel()
    }
}
