( lexicon
  ( dog ( dogs ( (noun plural) ) ) ( dog ( (noun singular) ) ) )
  ( watchdog ( "guard dogs" ( (noun plural) ) ) ) )
( determiner ( definite ( the ( (article) ) ) ) )
