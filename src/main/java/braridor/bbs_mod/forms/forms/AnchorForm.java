package braridor.bbs_mod.forms.forms;

/**
 * A form that shows nothing: a point that a replay places (cameras and attachments follow it).
 */
public class AnchorForm extends Form
{}
