package fr.brarivan.ocp.application.license.services;

/**
 * Named only by the server's start class, which keeps it out of its component scan; nothing calls it.
 */
public class Qsdfegrthyjngbfqv {
}
