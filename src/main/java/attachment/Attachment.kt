package attachment

class Attachment
