package app.cyravia.rest

/** Another name the callers use for GappConfig. */
typealias RestApi = app.config2.GappConfig
