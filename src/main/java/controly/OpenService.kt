package controly

/** Opens a streaming service's website in the browser and steps aside; false when it can't be opened. */
fun openService(model: AppModel, service: StreamingService): Boolean =
    model.canOpen(Section.LiveTv) && model.openOutside { ThisPc.browse(service.website) }
