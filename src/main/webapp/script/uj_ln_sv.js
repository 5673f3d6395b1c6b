// Texts of the status page sys_stat.htm: Swedish
var sysStatPage = "Sida";
var sysStatText = {
	"110": "Fel användare eller lösenord",
	"120": "Du är inte inloggad i affärssystemet",
	"802": "Du är inte inloggad",
	"803": "Beställningen kunde inte kontrolleras",
	"901": "Fel i affärssystemet",
	"902": "Affärssystemet svarade inte i tid",
	"903": "Affärssystemet kunde inte nås",
	"904": "Sidan kunde inte visas",
	"909": "Ett okänt fel inträffade",
	"other": "Fel i affärssystemet"
};
