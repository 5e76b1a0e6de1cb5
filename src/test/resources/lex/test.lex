( lexicon
  ( dog ( dogs ( (noun plural) ) ) ( dog ( (noun singular) ) ) )
  ( watchdog ( "guard dogs" ( (noun plural) ) ) )
  ( bigcat ( "big cat" ( (feline) ) ) ) ( catfood ( "big cat food" ( (fodder) ) ) ) )
( determiner ( definite ( the ( (article) ) ) ) )
