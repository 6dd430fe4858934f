package resume

/** Something suspended that a later step resumes. */
interface Resumable
