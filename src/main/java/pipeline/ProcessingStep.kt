package pipeline

/** A step of the image pipeline. */
interface ProcessingStep
