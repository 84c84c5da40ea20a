package com.example.toa

/**
 * Small holder for live list entries
 */
class LiveBarEntry(val id: String, val name: String, val meters: Float)
